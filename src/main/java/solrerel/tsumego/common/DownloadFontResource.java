/*
 * Background task that, for each archive name passed to execute, downloads the archive from the
 * base URL into the app cache unless a .complete marker already exists. It then unzips the entries
 * into the private font directory, registers each one as a Typeface in the application's font map,
 * and returns the files it registered. The marker lists the extracted entry names, so later runs
 * skip the download and rebuild the fonts from that list. Start, progress, result and cancellation
 * are passed to the DownloadFontResourceCallback through the AsyncTask hooks, which run on the UI
 * thread.
 */
package solrerel.tsumego.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.co.pelbetor.android.common.DebugLog;

/**
 * リソースをダウンロード（未ダウンロードの場合）して解凍し、<br />
 * ダウンロード完了を表す.completeファイルを作成するクラス。
 */
public class DownloadFontResource extends AsyncTask<String, Integer, List<File>>
{
	/** ダウンロードコールバック */
	private DownloadFontResourceCallback _downloadCallback = null;
    
	/** コンテキストオブジェクト */
	private Context _context = null;
	
	/** ベースURL */
	private String _baseUrl = null;
	
	/**
	 * Suffix added to the cached archive path to name the marker file, e.g. cache/abc.zip gets the
	 * marker cache/abc.zip.complete.
	 */
	private static String COMPLETED_RESOURCE = ".complete";

	/**
	 * コンストラクタ
	 * @param downloadCallback
	 */
	public DownloadFontResource(DownloadFontResourceCallback downloadCallback, String baseUrl, Context context)
	{
		super();
		_downloadCallback = downloadCallback;
		// The context must be an Activity whose Application is AppGrobals, because doInBackground
		// casts it to reach the font map.
		_context = context;
		_baseUrl = baseUrl;
	}
	
	@Override
	protected List<File> doInBackground(String... params)
	{
		// Collects every file registered as a font, across all archives, in the order they are
		// processed.
		List<File> fontList = new ArrayList<File>();
		
		// 展開用ディレクトリ作成
		String extractDirPath = "font";
		File extractDir = _context.getDir(extractDirPath, Context.MODE_PRIVATE);
		if (!extractDir.exists())
		{
			if (!extractDir.mkdir())
			{
				DebugLog.d("Extract directory create failed.");
				// Returning here processes no archive at all, so onPostExecute receives an empty
				// list.
				return fontList;
			}
		}
		
		// ダウンロードファイル出力ディレクトリ
		File tmpDir = _context.getCacheDir();
		if (!tmpDir.exists())
		{
			if (!tmpDir.exists())
			{
				DebugLog.d("Cache directory was not found.");
			}
		}
		
		// ダウンロードするフォントファイル毎
		byte[] buffer = new byte[1024];
		// The single 1 KB buffer is reused both to copy each download and to extract each zip
		// entry.
		for (String fileName : params)
		{
			// ダウンロード完了ファイルチェック
			String tmpDownloadFileName = tmpDir.getAbsolutePath() + "/" + fileName;
			File tmpDownloadFile = new File(tmpDownloadFileName);
			String completedFileName = tmpDownloadFileName + COMPLETED_RESOURCE;
			File completedFile = new File(completedFileName);
			// When a marker is present the download is skipped; the branches below then extract a
			// leftover archive or rebuild the fonts from the marker's list.
			if (!completedFile.exists())
			{
				OutputStream downloadOut=null;
				InputStream downloadIn=null;
				try
				{
					if (!tmpDownloadFile.exists())
					{
						tmpDownloadFile.createNewFile();
					}

					// Opened without append, so a partial file left by an earlier failed run is
					// overwritten from the start.
					downloadOut = new FileOutputStream(tmpDownloadFile, false);
					String url = _baseUrl + fileName;
					URL downloadUrl = new URL(url);
			        int totalSize = -1;
			        
			        // ファイルサイズを取得
			        HttpURLConnection urlConn = (HttpURLConnection)downloadUrl.openConnection();
			        // A separate HEAD request only learns the size; the body is fetched afterwards
			        // by openStream on a new connection.
			        urlConn.setRequestMethod( "HEAD" );
			        urlConn.connect();
			        // totalSize stays -1 unless HEAD is answered with 200, and getContentLength
			        // also gives -1 when the server sends no length.
			        if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK)
			        {
			            totalSize = urlConn.getContentLength();
			        }
			        urlConn.disconnect();

			        downloadIn = downloadUrl.openStream();
					
					int dlSize = 0;
					int readSize = 0;
					while((readSize = downloadIn.read(buffer)) >= 0)
					{
						downloadOut.write(buffer, 0, readSize);
						dlSize += readSize;
						// The percentage is computed in float, e.g. 512 of 2048 bytes gives 25. With
						// no size known, no progress is sent.
						if (totalSize > 0) publishProgress((int)((float)dlSize/(float)totalSize*100f));
					}
				}
				catch (MalformedURLException e)
				{
					DebugLog.e("Requested url was malformed. [" + _baseUrl + fileName + "]");
					// Each failure skips this archive and writes no marker, so the next run
					// downloads it again.
					continue;
				}
				catch (FileNotFoundException e)
				{
					DebugLog.e("Requested file was not found. [" + tmpDownloadFile.getAbsolutePath() + "]");
					continue;
				}
				catch (IOException e)
				{
					DebugLog.e(e.getMessage());
					continue;
				}
				finally
				{
					if (downloadOut != null)
					{
						try
						{
							downloadOut.close();
						}
						catch (IOException e)
						{
						}
					}
					if (downloadIn != null)
					{
						try
						{
							downloadIn.close();
						}
						catch (IOException e)
						{
						}
					}
				}
			}
			
			// ダウンロードファイルから展開
			if (tmpDownloadFile.exists())
			{
				// Entry names are collected here so that the marker written after extraction can
				// list them.
				ZipInputStream zipIn = null;
				OutputStream out = null;
				List<String> fontFileNames = new ArrayList<String>();
				File partFile = null;
				try
				{
					zipIn = new ZipInputStream(new FileInputStream(tmpDownloadFile));
					ZipEntry zipEntry = null;

					while ((zipEntry = zipIn.getNextEntry()) != null)
					{
						// Fontリソース毎アイテム名とダウンロードファイル名の関連付け
						String fontItemFileName = fileName;
						// The font key is the archive name without its last extension, e.g.
						// serif.zip gives serif, and a name with no dot is used whole. Every entry
						// of one archive shares that key, so the map keeps the last one put.
						int point = fontItemFileName.lastIndexOf(".");
						String fontItemId = "";
						if (point == -1)
						{
							fontItemId = fontItemFileName;
						}
						else
						{
							fontItemId = fontItemFileName.substring(0, point);
						}
						File commonFile = new File(extractDir.getAbsolutePath() + "/" + zipEntry.getName());
						// An entry whose canonical path falls outside the font directory, such as
						// ../x.ttf, is logged and skipped: it is neither written nor listed in the
						// marker.
						if (!isInsideDirectory(extractDir, commonFile))
						{
							DebugLog.e("Invalid zip entry name. [" + zipEntry.getName() + "]");
							continue;
						}
						fontFileNames.add(zipEntry.getName());
						
						// An entry already on disk is not rewritten, but it is still registered
						// and listed.
						if (!commonFile.exists())
						{
							// Kept until the copy finishes, so the catch below can delete a
							// half-written file.
							partFile = commonFile;
							out = new BufferedOutputStream(new FileOutputStream(commonFile.getAbsolutePath()));
							int len;
							while((len = zipIn.read(buffer)) != -1)
							{
								out.write(buffer, 0, len);
							}
							zipIn.closeEntry();
							out.close();
							out = null;
							partFile = null;
						}
						
						// Fontファイル作成
						AppGrobals grobals = (AppGrobals)((Activity)_context).getApplication();
						// Each entry is loaded as a Typeface right after it is written. Any
						// exception here goes to the catch and stops this archive before its
						// marker is made.
						grobals.getFonts().put(fontItemId, Typeface.createFromFile(commonFile));
						fontList.add(commonFile);
					}
				}
				catch (Exception e)
				{
					DebugLog.e("zip error", e.getMessage());
					// A file cut off by the failure is removed, so the next run writes it again.
					if (partFile != null) partFile.delete();
					continue;
				}
				finally
				{
					if (out != null)
					{
						try
						{
							out.close();
						}
						catch (IOException e)
						{
						}
					}
					if (zipIn != null)
					{
						try
						{
							zipIn.closeEntry();
							zipIn.close();
						}
						catch (IOException e)
						{
						}
					}
				}
					
				// ダウンロード完了ファイル作成
				BufferedWriter completedWriter = null;
				try
				{
					completedWriter = new BufferedWriter(new FileWriter(completedFile));
					for (String outFileNmae : fontFileNames)
					{
						completedWriter.write(outFileNmae);
						completedWriter.newLine();
					}
					// The cached archive is deleted only after every name has been written, so a
					// failed marker write leaves it in place to be extracted again on the next
					// run.
					tmpDownloadFile.delete();
				}
				catch (IOException e)
				{
					DebugLog.e("completedFile write failed.", e.getMessage());
				}
				finally
				{
					if (completedWriter != null)
					{
						try
						{
							completedWriter.close();
						}
						catch (IOException e)
						{
						}
					}
				}
			}
			// ダウンロードファイルが無いので、ダウンロード完了ファイルから展開済みファイルを読み込む
			else if (completedFile.exists())
			{
				// Reached only when no cached archive remains but a marker exists; fonts are
				// rebuilt from the files it names, with no download.
				BufferedReader completedReader = null;
				try
				{
					completedReader = new BufferedReader(new FileReader(completedFile));
					String lineText = null;
					// Reading stops at the end of the file or at the first empty line.
					while (null != (lineText = completedReader.readLine()) &&
							lineText.length() != 0)
					{
						// Fontリソース毎アイテム名とダウンロードファイル名の関連付け
						String fontItemFileName = fileName;
						int point = fontItemFileName.lastIndexOf(".");
						String fontItemId = "";
						if (point == -1)
						{
							fontItemId = fontItemFileName;
						}
						else
						{
							fontItemId = fontItemFileName.substring(0, point);
						}
						File commonFile = new File(extractDir.getAbsolutePath() + "/" + lineText);
						
						// Fontファイル作成
						AppGrobals grobals = (AppGrobals)((Activity)_context).getApplication();
						grobals.getFonts().put(fontItemId, Typeface.createFromFile(commonFile));
						fontList.add(commonFile);
					}
				}
				catch (IOException e)
				{
					DebugLog.e("completedFile read failed.", e.getMessage());
				}
				finally
				{
					if (completedReader != null)
					{
						try
						{
							completedReader.close();
						}
						catch (IOException e)
						{
						}
					}
				}
			}
		}
		
		return fontList;
	}
	
	/**
	 * ファイルが指定ディレクトリ配下にあるか判定する
	 * @param dir
	 * @param file
	 * @return
	 * @throws IOException
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException
	{
		// Canonical paths resolve .. and symbolic links before comparing. The separator added to
		// the directory stops a sibling from matching: with dir /d/font, the entry ../font2/a
		// becomes /d/font2/a, which starts with /d/font but not with /d/font/. The directory
		// itself is rejected too.
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(dirPath + File.separator);
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// These hooks run on the UI thread and hand each event to the callback given to the
		// constructor.
		_downloadCallback.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		super.onProgressUpdate(values);
		// Only the first value is passed on; doInBackground publishes a single percentage per
		// call.
		_downloadCallback.onProgressUpdate(values[0]);
	}

	@Override
	protected void onPostExecute(List<File> result)
	{
		super.onPostExecute(result);
		_downloadCallback.onPostExecute(result);
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		_downloadCallback.onCancelled();
	}
}
