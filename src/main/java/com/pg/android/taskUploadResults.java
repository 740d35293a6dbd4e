/*
 * Collects the runs marked for reporting as semicolon-separated lines, posts them with the user's
 * credentials and marks as reported only the IDs the server sends back. The whole exchange runs
 * while holding a lock on the results database handle and closes the database at the end. The
 * outcome is always broadcast as MSG_SCORE_RECEIVED, carrying either the score and texts or a zero
 * score with an error message. m_bUploadRunning is true from before the background work until
 * onPostExecute runs.
 */
package com.pg.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends the finished runs that are still to be reported (tLog with bGemeldet=0 and bMelden=1,
 * each followed by its tLogZW rows) to the server, one line per row, and marks the runs the server
 * accepted as reported. The score comes back as the broadcast MSG_SCORE_RECEIVED.
 */
public class taskUploadResults extends AsyncTask<Context, String, String>
{
	@Override
	protected void onPreExecute()
	{
		// Runs on the UI thread before doInBackground, so the flag is already set when the upload
		// starts.
		Globals.m_bUploadRunning = true;
	}

	@Override
	protected String doInBackground(Context... mcontext)
	{
		Intent i = new Intent();
		i.setAction("com.pg.android.MSG_SCORE_RECEIVED");
		synchronized (Globals.m_db)
		{
			try
			{
				if (!Globals.m_db.isOpen())
				{
					Globals.m_db = SQLiteDatabase.openDatabase(Globals.currentDBPath, null, SQLiteDatabase.OPEN_READWRITE);
				}
				StringBuilder sLines = new StringBuilder();
				Cursor c = Globals.m_db.rawQuery("SELECT ID,startBeacon,endBeacon,startDate,endDate,dauer,nSportart,fStartLon,fStartLat,fEndLon,fEndLat FROM tLog WHERE bGemeldet=0 AND bMelden=1", null);
				while (c.moveToNext())
				{
					appendRow(sLines, "", c);
					// Column 0 is the run's ID, which links it to its intermediate rows.
					Cursor z = Globals.m_db.rawQuery("SELECT zwBeacon,zwDate,dauer,fLon,fLat FROM tLogZW WHERE ID_LOG=?", new String[]{c.getString(0)});
					while (z.moveToNext())
					{
						// "ZW;" prefixes each intermediate row, and these lines follow their run's
						// line.
						appendRow(sLines, "ZW;", z);
					}
					z.close();
				}
				c.close();

				HttpPost request = new HttpPost(Globals.context.getString(R.string.url_upload_results) + Globals.credentials());
				request.setEntity(new StringEntity(sLines.toString(), "UTF-8"));
				JSONObject obj = new JSONObject(Globals.serverRequest(request));
				JSONArray ids = obj.getJSONArray("IDS");
				for (int n = 0; n < ids.length(); n++)
				{
					// Runs the server did not confirm keep bGemeldet=0 and are sent again on the
					// next upload.
					Globals.m_db.execSQL("UPDATE tLog SET bGemeldet=1 WHERE ID=?", new Object[]{ids.getInt(n)});
				}
				i.putExtra("Score", obj.getInt("SCORE"));
				i.putExtra("Text1", obj.getString("TEXT1"));
				i.putExtra("Text2", obj.getString("TEXT2"));
				// optString gives an empty text when LINK is missing, whereas the other keys
				// throw.
				i.putExtra("Link", obj.optString("LINK"));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any failure, network and parse errors included, still broadcasts, with Score 0
				// and the message in Err.
				i.putExtra("Score", 0);
				i.putExtra("Err", e.getLocalizedMessage());
			}
			finally
			{
				// m_db is closed after every upload; Globals.execSQL and the next upload reopen
				// it.
				if (Globals.m_db.isOpen())
				{
					Globals.m_db.close();
				}
			}
		}
		Globals.context.sendBroadcast(i);
		return null;
	}

	private static void appendRow(StringBuilder sLines, String sPrefix, Cursor c)
	{
		sLines.append(sPrefix);
		for (int n = 0; n < c.getColumnCount(); n++)
		{
			// Columns are joined with ";" in query order, for example ID 7 gives "7;Start;Ziel;…";
			// a NULL column is appended as the text "null".
			sLines.append(n > 0 ? ";" : "").append(c.getString(n));
		}
		sLines.append("\n");
	}

	@Override
	protected void onPostExecute(String sResultString)
	{
		super.onPostExecute(sResultString);
		// Cleared in onPostExecute, which runs on the UI thread after the broadcast has been sent.
		Globals.m_bUploadRunning = false;
	}
}
