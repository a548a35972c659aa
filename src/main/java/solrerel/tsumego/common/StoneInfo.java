/*
 * Mutable record for one board point: its grid position, stone colour, and the ImageView that
 * draws it. It also holds a hit-test rectangle, an alpha value starting at 255, and a flag marking
 * it as waiting to be removed or hidden.
 */
package solrerel.tsumego.common;

import android.graphics.Rect;
import android.widget.ImageView;

public class StoneInfo
{
    //位置確認用のレクト
    private Rect rect;
    //アルファ値
    private int alpha = 255;
    //石の行
    private int row;
    //石の列
    private int col;
    //ステート
    private StoneState state;
    //石のビュー
    private ImageView view;
    //削除、非表示待ちフラグ
    private boolean isRemoveWait = false;

    //レクトを設定する
    public void setRect( Rect rect )
    {
    	this.rect = rect;
    }

    //アルファ値を設定する
    public void setAlpha( int alpha )
    {
    	this.alpha = alpha;
    }

    //位置を設定する
    public void setPosition( int row, int col )
    {
    	// StatusManager.setStone calls this with the cell it stores the entry in.
    	this.row = row;
    	this.col = col;
    }

    //ステートを設定
    public void setState( StoneState state )
    {
    	this.state = state;
    }

    //ビューを設定
    public void setView( ImageView view )
    {
    	this.view = view;
    }

    //削除、非表示待ちフラグを設定する
    public void setRemove( boolean isRemove )
    {
    	isRemoveWait = isRemove;
    }

    //レクトを取得する
    public Rect getRect()
    {
    	return rect;
    }

    //アルファ値を取得する
    public int getAlpha()
    {
    	return alpha;
    }

    //行を取得する
    public int getRow()
    {
    	return row;
    }

    //列を取得する
    public int getCol()
    {
    	return col;
    }

    //ステートを取得する
    public StoneState getState()
    {
    	return state;
    }

    //ビューを取得する
    public ImageView getView()
    {
    	return view;
    }

    //削除、非表示待ちを取得する
    public boolean isRemove()
    {
    	return isRemoveWait;
    }

	//レクトを移動する
	public void tlanslatSe( int x, int y )
	{
		// Moves the rectangle in place by x and y; setRect must have been called first, because
		// rect starts out null.
		rect.offset(x, y);
	}
}
