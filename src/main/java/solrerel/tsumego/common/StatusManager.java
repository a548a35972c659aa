/*
 * Holds one shared game state: a row-by-column grid of stone entries, the current move number, a
 * list of ko records and running scores per player. getInstance builds it on the first call and
 * returns that same object afterwards. previousTurn and resetTurn keep the ko list in step with
 * the move number.
 */
package solrerel.tsumego.common;

import java.util.ArrayList;
import java.util.Iterator;

/*
 * ステータスマネージャ
 */
public class StatusManager {
	//唯一のインスタンス
	private static StatusManager instance = null;

	//盤面行数
	private int boardRow = 0;
	//盤面列数
	private int boardCol = 0;
	//現在の手順
	private int currentTurn = 0;
	//現在の盤面 盤面行数 x 盤面列数
	private StoneInfo[][] statusBoard = null;
	//コウのリスト
	private ArrayList<KoInfo> koInfos = null;
	//黒のスコア
	private int blackScore = 0;
	//白のスコア
	private int whiteScore = 0;

	//コンストラクタ
	private StatusManager( int row, int col )
	{
		instance = null;

		//盤面行数
		this.boardRow = row;
		//盤面列数
		this.boardCol = col;
		//現在の手数を1に設定する
		currentTurn = 1;
		//現在のステータスを生成する
		statusBoard = new StoneInfo[row][col];
		koInfos = new ArrayList<KoInfo>();
	}	

	//ステータスを更新する
	public void setStone( StoneInfo info, int row, int col )
	{
		// The entry learns its own cell before being stored, so its getRow and getCol match where
		// it sits.
		info.setPosition( row, col );
		statusBoard[row][col] = info;
	}
	
	//コウ情報を取得する
	public ArrayList<KoInfo>getKoInfos()
	{
		return koInfos;
	}

	//唯一のインスタンスを取得する。
	public static StatusManager getInstance(int row, int col)
	{
		//インスタンスが存在しなかったら生成
		//シングルトンパターン
		if(instance == null)
		{
			// The board size is fixed here; later calls with other sizes get the existing board
			// unchanged.
			instance = new StatusManager(row, col);
		}

		return instance;
	}

	//盤の縦方向のマス数を取得する。
	public int getBoardRow()
	{
		return boardRow;
	}

	//盤の横方向のマス数を取得する。
	public int getBoardCol()
	{
		return boardCol;
	}

	//現在の手数を取得する。
	public int getCurrentTurn()
	{
		return currentTurn;
	}

	//指定したマスの石情報を取得する
	public StoneInfo getStone(int row, int col)
	{
		return statusBoard[row][col];
	}

	//次のターンにする
	public void nextTurn()
	{
		currentTurn++;
	}

	//前のターンに戻す
	public void previousTurn( int turn )
	{
		// Clamps at move 1: from move 5, stepping back 3 gives 2, while stepping back 6 gives 1
		// rather than -1.
		if( currentTurn - turn >= 1 )
		{
			currentTurn -= turn;
		}
		else
		{
			currentTurn = 1;
		}

		//コウ情報がある場合
		{
			//コウ情報の数
			int koCount = koInfos.size();

			//コウ情報があった場合
			if( koCount > 0 )
			{				
				//現在の手数より後のコウ情報を削除する
				Iterator<KoInfo> it = koInfos.iterator();
				while( it.hasNext() )
				{				
					KoInfo koInfo = it.next();
					// A record made on the new current move is kept; only records with a later
					// turn are dropped.
					if( currentTurn < koInfo.turn )
					{
						it.remove();
					}
				}
			}
		}
	}

	//ターンをリセットする
	public void resetTurn()
	{
		currentTurn = 1;
		koInfos.clear();
	}

	//スコアを更新する
	public void updateScore(PlayerState state, int score)
	{
		if(state == PlayerState.BLACK)
		{
			blackScore += score;
		}
		else
		{
			// Any state other than BLACK, null included, adds to white's total.
			whiteScore += score;
		}
	}

}
