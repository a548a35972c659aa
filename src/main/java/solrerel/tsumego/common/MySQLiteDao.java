/*
 * Stores cached question rows (a question code, level code, package code, package version and a
 * thumbnail image blob) in an on-device SQLite table, and reads them back per level and package.
 * The nested helper is a process-wide singleton. Its first getInstance call also keeps the context
 * whose string resource supplies the table's create statement. Reads return images or whole rows
 * in ascending question code order, and two lookups walk that order to find the neighbouring
 * question code.
 */
package solrerel.tsumego.common;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import solrerel.tsumego.R;

public class MySQLiteDao {
	/**
	 * Run by onUpgrade before onCreate, so raising DB_VERSION discards every cached row.
	 */
	private static final String DROP_TABLE4 = "drop table if exists cache_question_table";

	//SqliteDatabaseの設定
	private static final String DB_NAME = "tsumego.db";
	private static final int DB_VERSION = 1;

	
	/**
	 * Set only by the first getInstance call and read by onCreate; contexts passed to later calls
	 * are ignored.
	 */
	private static Context mContext;
	private static SQLiteDatabase myDB;

	
	private static String CREATE_CACHE_QUESTION_TABLE = "";
	
	
	//SQLiteOpenHelper
	public static class MySQLiteOpenHelper extends SQLiteOpenHelper {
		private static MySQLiteOpenHelper sSingleton = null;
		
		public static synchronized MySQLiteOpenHelper getInstance(Context context) {
			
			if (sSingleton == null) {
				mContext = context;
				sSingleton = new MySQLiteOpenHelper(context);
			}
			return sSingleton;
		}

		private MySQLiteOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}
		//テーブル生成
		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQLiteOpenHelper calls onCreate only when the database file is first created; an
			// SQLException here is printed and swallowed, leaving no table.
			CREATE_CACHE_QUESTION_TABLE = mContext.getResources().getString(R.string.CREATE_CACHE_QUESTION_TABLE);

			try {
				db.execSQL(CREATE_CACHE_QUESTION_TABLE);
			} catch (SQLException e){
				e.printStackTrace();
			}
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			delete( db );
			onCreate( db );
		}
		
		//キャッシュテーブルへのinsert
		public void insertCacheQuestionExecSQL( CacheQuestionItem cqi ){
			myDB = getWritableDatabase();
			myDB.beginTransaction();
			try {
				// Parameters bind by position, so the five values must follow the column order of
				// the create statement; "or ignore" makes SQLite skip, without error, a row its
				// constraints reject.
				SQLiteStatement stmt = myDB.compileStatement(
						"insert or ignore into cache_question_table "
								+ " values (?, ?, ?, ?, ?);");

				// A null field throws here, before the insert runs, and the finally block then
				// ends the transaction without committing.
				stmt.bindString(1, cqi.questionCd.trim());
				stmt.bindString(2, cqi.levelCd.trim());
				stmt.bindString(3, cqi.packageCd.trim());
				stmt.bindString(4, cqi.packageVer.trim());
				stmt.bindBlob(5, cqi.imageBytes);

				stmt.executeInsert();

				myDB.setTransactionSuccessful();
			} finally {
				myDB.endTransaction();
			}
			
		}
		
		//キャッシュテーブルからlevel_cdとpackage_cdを指定し検索, thumb_imgだけ取り出す
		public ArrayList<byte[]> getThumbsSelectByPackage(String level_cd, String package_cd){
			myDB = getReadableDatabase();
			myDB.beginTransaction();
			Cursor c = null;
			ArrayList<byte[]> imgBytes = new ArrayList<byte[]>();

			try {
				StringBuffer sql = new StringBuffer();
				sql.append("select thumb_img from cache_question_table ");
				sql.append("where level_cd = ? ");
				sql.append("and package_cd = ? ");
				sql.append("order by question_cd asc");
				
				// String.valueOf turns a null code into the text "null", which is then bound as an
				// ordinary value.
				c = myDB.rawQuery(sql.toString(), new String[] { String.valueOf(level_cd), String.valueOf(package_cd) });

				// moveToFirst returns false on an empty result, so no rows yields an empty list
				// rather than null.
				if (c.moveToFirst()) {
					do {
						imgBytes.add(c.getBlob(0));
					} while (c.moveToNext());
				}
				myDB.setTransactionSuccessful();
			} finally {
				if(c != null) {
					c.close();
				}
				myDB.endTransaction();
			}
			return imgBytes;
		}
		
		//getQuestionsSelectByPackage
		public ArrayList<CacheQuestionItem> getQuestionsSelectByPackage(String level_cd, String package_cd){
			myDB = getReadableDatabase();
			myDB.beginTransaction();
			Cursor c = null;
			ArrayList<CacheQuestionItem> items = new ArrayList<CacheQuestionItem>();

			try {
				StringBuffer sql = new StringBuffer();
				sql.append("select * from cache_question_table ");
				sql.append("where level_cd = ? ");
				sql.append("and package_cd = ? ");
				sql.append("order by question_cd asc");
				
				c = myDB.rawQuery(sql.toString(), new String[] { String.valueOf(level_cd), String.valueOf(package_cd) });

				if (c.moveToFirst()) {
					do {
						CacheQuestionItem item = new CacheQuestionItem();
						item.questionCd = c.getString(c.getColumnIndex("question_cd"));
						item.levelCd = c.getString(c.getColumnIndex("level_cd"));
						item.packageCd = c.getString(c.getColumnIndex("package_cd"));
						item.packageVer = c.getString(c.getColumnIndex("package_ver"));
						item.imageBytes = c.getBlob(c.getColumnIndex("thumb_img"));
						
						items.add(item);
					} while (c.moveToNext());
				}
				myDB.setTransactionSuccessful();
			} finally {
				if(c != null) {
					c.close();
				}
				myDB.endTransaction();
			}
			return items;
		}
		
		
		//isQuestionFirst キャッシュテーブルからlevel_cdとpackage_cdを指定し検索した一番初めのquestion_cdをチェックし一致する場合0を返す
		public String isQuestionFirst(String question_cd, String level_cd, String package_cd){
			// Returns "0" when question_cd is the first code or the package has no rows, the code
			// just before it when found later, and an empty string when it is absent. Example:
			// with codes 001, 002, 003, question 003 returns 002.
			myDB = getReadableDatabase();
			myDB.beginTransaction();
			String question_first = "";
			String sql = "";
			String question_cd_tmp = "0";
			
			try {
				sql = "select question_cd from cache_question_table where level_cd = ? and " + "package_cd = ? order by question_cd asc ;";
				
				Cursor c = myDB.rawQuery(sql, new String[] { String.valueOf(level_cd), String.valueOf(package_cd) });

				if (c.moveToFirst()) {
					question_first = c.getString(0);
					
					// Committed as soon as a row exists; the early return below still ends the
					// transaction in the finally block.
					myDB.setTransactionSuccessful();
					
					if(question_first.equals(question_cd)) { //問題が一番目の場合は0を返す
						question_cd_tmp = "0";
						c.close();
						return question_cd_tmp;
					} else {
						//一つ前の問題番号保持
						question_cd_tmp = "";
						//一度moveToFirstしても0番目はスキップされる
						while(c.moveToNext()) {
							if(question_cd.equals(c.getString(0))) {
								//一つ前の問題番号
								c.moveToPrevious();
								// Stepping back one row from the match gives the previous code in
								// ascending order.
								question_cd_tmp = c.getString(0);
								break;
							}
						}
					}					
					c.close();

				} else {
					c.close();
				}
			} finally {
				myDB.endTransaction();
			}
			return question_cd_tmp;
		}

		//isQuestionLast キャッシュテーブルからlevel_cdとpackage_cdを指定し検索した一番最後のquestion_cdをチェックし一致する場合0を返す
		public String isQuestionLast(String question_cd, String level_cd, String package_cd){
			// Mirrors isQuestionFirst in descending order. It returns "0" for the last code or an
			// empty package, the code following question_cd when found, and otherwise an empty
			// string. Example: with codes 001, 002, 003, question 001 returns 002.
			myDB = getReadableDatabase();
			myDB.beginTransaction();
			String question_last = "";
			String sql = "";
			String question_cd_tmp = "0";
			
			try {
				sql = "select question_cd from cache_question_table where level_cd = ? and " + "package_cd = ? order by question_cd desc ;";
				
				Cursor c = myDB.rawQuery(sql, new String[] { String.valueOf(level_cd), String.valueOf(package_cd) });

				if (c.moveToFirst()) {
					question_last = c.getString(0);
					
					myDB.setTransactionSuccessful();
					
					if(question_last.equals(question_cd)) { //問題が最後の場合は0を返す
						question_cd_tmp = "0";
						c.close();
						return question_cd_tmp;
					} else {
						//一つ後の問題番号保持
						question_cd_tmp = "";
						//一度moveToFirstしても0番目はスキップされる
						while(c.moveToNext()) {
							if(question_cd.equals(c.getString(0))) {
								//一つ後の問題番号
								c.moveToPrevious();
								// In descending order the previous row holds the next larger code,
								// which is the following question.
								question_cd_tmp = c.getString(0);
								break;
							}
						}
					}					
					c.close();

				} else {
					c.close();
				}
			} finally {
				myDB.endTransaction();
			}
			return question_cd_tmp;
		}
		
		//指定したlevel_cd,package_cdのデータを削除
		public void deleteByPackage(String level_cd, String package_cd) {
			myDB = getWritableDatabase();
			
			String whereClause = "level_cd = ? and package_cd = ?";

			myDB.delete("cache_question_table", whereClause, new String[] { String.valueOf(level_cd), String.valueOf(package_cd) });

		}
		
		
		//データベースの削除
		private void delete( SQLiteDatabase db ) {
			db.execSQL( DROP_TABLE4 );
		}

	}
	
	
	
}
