/*
 * Checks the stored user credentials against a login URL on a background thread and applies the
 * server's answer to global state and preferences. The request encodes the user and password
 * either with AesTransport or as URL-encoded raw values, depending on Globals.m_bAES, and adds
 * Basic authentication when HTTP credentials are set. A framed "OK:" reply updates the user ID,
 * admin, log and mail settings and extends the login validity. Both success and failure are
 * announced with the MSG_LOGIN_RECEIVED broadcast. The GPS logger service may also be started on
 * either path.
 */
package com.pg.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes Context arguments but never reads them; all input and output goes through Globals and
 * Prefs.
 */
public class taskCheckUser extends AsyncTask<Context, String, String>
{
	private Activity	mApp = null;

	@Override
	protected String doInBackground(Context... mcontext)
	{    	
		String sErrString = "";
		HttpClient httpClient = new DefaultHttpClient();
		// Holds the monitor of the shared database object for the whole check, so other code that
		// locks Globals.m_db waits until the finally block has closed it.
		synchronized (Globals.m_db)
		{
			try
			{
				HttpGet request;
				// The "&raw" flag is added only in the unencrypted case, so the reply format
				// matches how it is decoded below.
				if (Globals.m_bAES)
				{
					request = new HttpGet(Globals.context.getString(R.string.url_check_user) + 
							"&um=" + AesTransport.encode(Globals.g_sUser) + 
							"&up=" + AesTransport.encode(Globals.g_sPasswd));
				}
				else
				{
					request = new HttpGet(Globals.context.getString(R.string.url_check_user) + 
							"&um=" + URLEncoder.encode(Globals.g_sUser, "UTF-8") + 
							"&up=" + URLEncoder.encode(Globals.g_sPasswd, "UTF-8") + 
							"&raw");
				}
				
				// The Authorization header is added only when both the HTTP user and the HTTP
				// password are non-empty.
				if ((!Globals.m_sHttpUser.isEmpty()) && (!Globals.m_sHttpPasswd.isEmpty()))
				{
					request.addHeader("Authorization", "Basic " + Base64.encodeToString((Globals.m_sHttpUser + ":" + Globals.m_sHttpPasswd).getBytes(), Base64.NO_WRAP));
				}
				// The query carries the credentials, so only the path is printed
				System.out.println("executing request " + request.getURI().getPath()); 
				// Get the response
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response = httpClient.execute(request, responseHandler);
				// A success reply has a six-digit length after "OK:", optionally preceded by
				// "ER:". For example, "OK:000005hello" gives sLen "000005" and payload "hello",
				// while "OK:ER:000005hello" gives the same values starting from offset 12.
				if (response.startsWith("OK:"))
				{
					String sLen;
					int nStart = 9;
					if (response.substring(3,6).equalsIgnoreCase("ER:"))
					{
						sLen = response.substring(6,12);
						nStart = 12;
					}
					else
					{
						sLen = response.substring(3,9);
					}
				
					String sString= "";
					if (Globals.m_bAES)
					{
						sString = AesTransport.decode(response.substring(nStart));
					}
					else
					{
						sString= new String(response.substring(nStart).getBytes(),"UTF-8");
					}
					
					try
					{
						// The length check is skipped under AES. Otherwise, a non-numeric length
						// throws NumberFormatException, which the generic catch below turns into
						// sErrString.
						if (Globals.m_bAES || (sString.length() == Integer.parseInt(sLen)))
						{
							// A declared length of "000000" means an empty payload, so nothing is
							// parsed or broadcast.
							if (!sLen.contentEquals("000000"))
							{
								if (response.startsWith("OK:"))
								{
									JSONObject obj = new JSONObject(sString);
									Globals.log(obj.getString("ID"));
									// A non-positive ID clears the user name instead of storing
									// the ID, but g_nUserId below still receives that value.
									if (Integer.parseInt(obj.getString("ID")) > 0)
									{
										Prefs.setUserID(Globals.context,obj.getString("ID"));
									}
									else
									{
										Globals.g_sUser = "";
									}
									
									// ADMIN is required, so a missing or non-numeric value leaves
									// the remaining updates undone. LOG and KMLMAIL are optional
									// because each has its own catch.
									Globals.m_bAdmin = (Integer.parseInt(obj.getString("ADMIN")) > 0) ? true : false;
									try
									{
										Globals.m_bLog = (Integer.parseInt(obj.getString("LOG")) > 0) ? true : false;
										Prefs.setLog(Globals.context,Globals.m_bLog);
									}
								    catch(NumberFormatException nfe)
									{
								    	nfe.printStackTrace();
									} 
									catch (JSONException e)
									{
										e.printStackTrace();
									} 
									try
									{
										Globals.m_sKmlMail = obj.getString("KMLMAIL");
										Prefs.setKmlMail(Globals.context,Globals.m_sKmlMail);
									} 
									catch (JSONException e)
									{
										e.printStackTrace();
									}
									Prefs.setAdmin(Globals.context,Globals.m_bAdmin);
									try
									{
										if (Globals.m_bGpsAssistance)
										{
											if (!Globals.mbl.mBoundToGPSService)
											{
												Globals.mbl.startLoggerService();
											}
											else
											{
												Globals.mbl.mService.startLoggerService(); 
											}
										}
									}
									catch (Exception e)
									{
										Globals.log("taskCheckUser Start Gps " + e.getLocalizedMessage());
									} 
									Globals.g_nUserId = Integer.parseInt(obj.getString("ID"));
									Globals.g_lastServerContact = new Date();
									Calendar cal = Calendar.getInstance();
									// Login stays valid for 30 days from now, stored in the format
									// produced by convertToHorstDate.
									cal.add(Calendar.DATE, 30);									
									Prefs.setValidUntil(Globals.context,String.valueOf(Globals.convertToHorstDate(cal)));
									
									Intent i = new Intent();
									i.setAction("com.pg.android.MSG_LOGIN_RECEIVED");
									Globals.context.sendBroadcast(i);
								}
							}
						}
						else
						{
							Globals.log(response);
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						sErrString = e.getLocalizedMessage();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						sErrString = e.getLocalizedMessage();
					}
				}
				else
				{
					// An error reply has "ERR:", six characters, then the payload from offset 10.
					// UID defaults to 0 and is replaced when the payload is JSON with an ID.
					if (response.startsWith("ERR:"))
					{
						String sErr = response.substring(4,10);
						String sString="";						
						if (Globals.m_bAES)
						{
							sString = AesTransport.decode(response.substring(10));
						}
						else
						{
							sString= new String(response.substring(10).getBytes(),"UTF-8");
						}			
						Intent i = new Intent();
						i.setAction("com.pg.android.MSG_LOGIN_RECEIVED");
						i.putExtra("Err", sString);
						i.putExtra("UID", 0);
						try
						{
							JSONObject obj	= new JSONObject(sString);
							Globals.log(obj.getString("ID"));
							i.putExtra("UID", Integer.parseInt(obj.getString("ID")));					
						} 
						catch (JSONException e)
						{
							e.printStackTrace();
						} 
						Globals.context.sendBroadcast(i);
					}
				}
			}
			catch (ClientProtocolException e)
			{
				e.printStackTrace();
				sErrString = e.getLocalizedMessage();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				sErrString = e.getLocalizedMessage();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				sErrString = e.getLocalizedMessage();
			}
			finally
			{
				// Closes the shared database even after an exception, releasing it before the lock
				// is given up.
				if (Globals.m_db.isOpen())
				{
					Globals.m_db.close();
				}
				httpClient.getConnectionManager().shutdown();
			}
			if (Globals.g_lastServerContact != null)
			{
				long diff = new Date().getTime() - Globals.g_lastServerContact.getTime();				
				long diffDays = Math.abs(diff / (24 * 60 * 60 * 1000));		
			}

			// The login error is broadcast only when no user ID was set by a successful reply
			// (still -1) and the stored validity date has already passed. Otherwise the user may
			// keep working offline, and the GPS logger is started.
			if ((Globals.g_nUserId == -1) && (Prefs.getValidUntil(Globals.context).getTime() < (new Date().getTime())))
			{			
				if (sErrString.startsWith("Unable to resolve host"))
				{
					sErrString = "Keine Internetverbindung, www.trailtimer.example ist nicht erreichbar! Bitte stellen Sie eine Internetverbindung her und melden sich an.";
				}
				Intent i = new Intent();
				i.setAction("com.pg.android.MSG_LOGIN_RECEIVED");
				i.putExtra("Err", sErrString);
				i.putExtra("UID", 0);
				Globals.context.sendBroadcast(i);				
			}
			else
			{
				try
				{
					if (Globals.m_bGpsAssistance)
					{
						if (!Globals.mbl.mBoundToGPSService)
						{
							Globals.mbl.startLoggerService();
						}
						else
						{
							Globals.mbl.mService.startLoggerService(); 
						}
					}
				}
				catch (Exception e)
				{
					Globals.log("taskCheckUser2 Start Gps " + e.getLocalizedMessage());			
				} 
			}
			// The result is always null; errors are reported only through broadcasts.
			return null;
		}
	}

	@Override
	protected void onPostExecute(String sResultString)
	{
		// Runs on the UI thread after doInBackground and clears the flag that marks a server
		// transfer as running.
		super.onPostExecute(sResultString);
		Globals.m_bUploadRunning = false;
	}
}
