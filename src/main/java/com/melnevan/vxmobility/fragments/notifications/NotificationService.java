package com.melnevan.vxmobility.fragments.notifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.melnevan.vxmobility.R;
import com.melnevan.vxmobility.activity.GlobalMenu;
import com.melnevan.vxmobility.vxobjects.Logger;
import com.melnevan.vxmobility.vxobjects.ServeurInfo;
import com.melnevan.vxmobility.vxobjects.VxCoreObject;
import com.melnevan.vxmobility.vxobjects.alarmsareas.Alarms;
import com.melnevan.vxmobility.vxobjects.favoris.Favoris;
import com.melnevan.vxmobility.vxobjects.json.JSONParser;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class NotificationService extends Service {
	private PowerManager.WakeLock mWakeLock;
	private Vibrator vibrator;

	/**
	 * Lance le service
	 * @param intent
	 */
	private void handleIntent( Intent intent) {
		// obtain the wake lock
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// One lock is shared by all starts. It is released in onDestroy, which runs after
		// stopSelf, either below or in onPostExecute.
		if (mWakeLock == null) {
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VXMobility Lock");
			mWakeLock.setReferenceCounted(false);
		}
		mWakeLock.acquire();

		// check the global background data setting
		ConnectivityManager cm = (ConnectivityManager) getSystemService( CONNECTIVITY_SERVICE);
		// With background data turned off, the service stops without polling, and onDestroy still
		// releases the lock.
		if ( !cm.getBackgroundDataSetting()) {
			stopSelf();
			return;
		}
			new PollTask().execute();

	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		// Older platforms call onStart instead of onStartCommand. Both lead to the same handling.
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		handleIntent(intent);
		// Once killed, the service is not restarted, so the next poll depends on a new start
		// request.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mWakeLock.release();
	}

	@Override
	public IBinder onBind(Intent intent) {
		//interdit le bind
		return null;
	}

	/**
	 * Thread qui lance la vérification des notifications dans le background
	 */
	private class PollTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Vérification des notifications pour chaque alarme
		 */
		private void check_serveurs_alarms_id() {
			List<String> arr_notif_servers = Favoris.getNotificationServers(getApplicationContext());
			JSONParser jsParser = new JSONParser();

			// The API version is set before any request in this pass is built.
			ServeurInfo.getInstance().setApiVersion(ServeurInfo.min_api_version);

			String serveur;
			String user;

			// on parcours chaque serveur
			for (String server_entry : arr_notif_servers) {
				// Entries are stored as "server-user" and split at the last "-", as a server's
				// host name may hold one. An entry without "-" gives null parts and is skipped.
				String[] parts = server_entry.split("-(?=[^-]*$)");
				if (parts.length > 1) {
					serveur = parts[0];
					user = parts[1];
				} else {
					user = null;
					serveur = null;
				}

				if (serveur!=null && user!=null) {
					Logger.e(false,"VXMOBILITY NOTIFICATION", "check_server > " + serveur);

					String key_to_server     = Favoris.getNotificationServerConnectionKey( serveur, user, getApplicationContext());
					String server_hostname   = Favoris.getNotificationServerHostname( serveur, user, getApplicationContext());
					String server_change_key = Favoris.getNotificationServerChangeKey( serveur, user, getApplicationContext());

					// An empty connection key means there is no session for this server, so it is
					// not polled.
					if (key_to_server.compareTo("") != 0) {

						Logger.e(false,"VXMOBILITY NOTIFICATION", "check_serveurs_alarms_id > Can check server");

						JSONObject global = jsParser.getJSONFromAPI( serveur, key_to_server, "lastalarmlogskey", 0, null);

						if (global != null) {
							// Compare les clé de chaque logs récupéré depuis l'API avec la clé de change
							// si il y a changement, l'application récupère les nouvelles alarmes (à cause des logs des alarmes)

							String new_key = jsParser.LastAlarmLogKey(global);
							// A null key is handled as a first launch. Notifications are set up
							// again from the saved favourite, if it has a url and a login.
							if ( new_key != null) {
								// The new key is saved only once the alarm list is fetched and
								// parsed, so a failed fetch is tried again on the next poll.
								if (server_change_key.compareTo( new_key) != 0) {
									// on recupère les alarmes
									JSONObject global_new_alarms = jsParser.getJSONFromAPI( serveur, key_to_server, "alarmslist", 0, null);

									List<VxCoreObject> new_alarms_array = null;
									if (global_new_alarms != null) {
										// récupération des nouvelles alarmes
										new_alarms_array = jsParser.AlarmsParse( global_new_alarms, true);
										// si c'est à null, on refait le parsing avec false
										if (new_alarms_array == null)
											new_alarms_array = jsParser.AlarmsParse( global_new_alarms, false );
									}

									if (new_alarms_array != null) {
										// contiens toutes les anciennes notifications
										Set<String> old_array  = Favoris.getNotificationAlarmsSet(serveur, user, getApplicationContext());
										// contiendra toutes les nouvelles notifications
										Set<String> new_array  = new HashSet<>();

										// Only alarm ids already in the stored set are checked.
										// Ids missing from the fetched list are not copied into
										// new_array, so they are dropped when it is saved.
										for (String anOld_array : old_array) {
											//loop sur toutes les anciennes notifications
											for (VxCoreObject i_new_array : new_alarms_array) {
												//boucle sur les nouvelles alarmes
												Alarms alarms = (Alarms) i_new_array;

												// Stored entries have the form "id_lastAlarm", so
												// the text after the first "_" is the last alarm
												// value that was seen.
												if (anOld_array.startsWith(alarms.getId() + "_")) {
													//alarme trouvée dans les anciennes
													String[] old_tab_id = anOld_array.split("_");

													//on verifie les logs
													if (alarms.getLastAlarm().compareTo(old_tab_id[1]) != 0) {
														//on ajoute la nouvelle alarme au tableau des nouvelles alarmes
														new_array.add(alarms.getId() + "_" + alarms.getLastAlarm());

														NotificationCompat.Builder mNotifyBuilder;

														mNotifyBuilder = new NotificationCompat.Builder(NotificationService.this.getApplicationContext())
																.setSmallIcon(R.drawable.icon_notification)
																// Set the Notification Title
																.setContentTitle( server_hostname + " - " + alarms.getName())
																// Set the Notification Message
																.setContentText( alarms.getLastAlarmFormat("EEEE d MMMM yyyy, HH:mm:ss") )
																.setContentInfo(getResources().getText(R.string.app_name))
																.setLights(getResources().getColor(R.color.theme_color), 5000, 500)
																.setVibrate(new long[] { 0, 300, 100})
																// Give a sound to the notification
																.setDefaults(Notification.DEFAULT_SOUND);

														//get de l'image jpg

														String temp_id = Base64.encodeToString( ("alarm="+alarms.getId()).getBytes(), Base64.DEFAULT);
														// Base64.DEFAULT ends its output with a newline, so
														// the text is cut at the first "\n". Short inputs
														// like this one have no other break.
														String alarm_view = temp_id.substring(0, temp_id.indexOf("\n"));

														//reverse de la valeur pour dechiffrement
														alarm_view = new StringBuilder(alarm_view).reverse().toString();
														// The "now" part changes every minute, so requests
														// made in different minutes use different URLs.
														String url_alarmpic = serveur + "/bin/alarm_m.php?view=" + alarm_view + "&now=" + new SimpleDateFormat("yyyyMMddHHmm").format(new Date())+"&key="+key_to_server;

														Bitmap bitmap=null;
														try {
															// get() blocks until Glide delivers the bitmap,
															// which is allowed here only because this runs in
															// doInBackground. On failure the bitmap stays null.
															bitmap = Glide.with(getApplicationContext()).asBitmap().load(url_alarmpic).into(500, 500).get();
														} catch (InterruptedException e) {
															e.printStackTrace();
														} catch (ExecutionException e) {
															e.printStackTrace();
														}
														mNotifyBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));

														Intent launchNotifiedIntent;
														launchNotifiedIntent = new Intent(getApplicationContext(), GlobalMenu.class);
														// CLEAR_TASK together with NEW_TASK opens the
														// activity in a fresh task, which carries the alarm
														// extras below.
														launchNotifiedIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

														launchNotifiedIntent.putExtra("vxnotif",1);
														launchNotifiedIntent.putExtra("vxkey",key_to_server);
														launchNotifiedIntent.putExtra("vxserv",serveur);
														launchNotifiedIntent.putExtra("vxalarmid",alarms.getId());
														launchNotifiedIntent.putExtra("vxalarmtime",alarms.getlastAlarmLog());
														launchNotifiedIntent.putExtra("vxalarmcamera",alarms.getAssociatedCamera());

														int id_notif = Favoris.getNotificationId( serveur, user, getApplicationContext());
														// The same value is both the request code and the
														// notification id, so each server and alarm pair
														// gets one slot that a newer alarm replaces. For
														// example, id_notif 3 and alarm 42 give 3042.
														// FLAG_CANCEL_CURRENT swaps in the new extras.
														PendingIntent contentIntent = PendingIntent.getActivity( getApplicationContext(), id_notif * 1000 + alarms.getId(), launchNotifiedIntent, PendingIntent.FLAG_CANCEL_CURRENT);
														mNotifyBuilder.setContentIntent( contentIntent );

														// get a Notification from the ContentIntent
														Notification updateNotif_temp = mNotifyBuilder.build();

														// if the Notification will be cancel or not
														updateNotif_temp.flags |= Notification.FLAG_AUTO_CANCEL;

														NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
														notificationManager.notify( id_notif * 1000 + alarms.getId() , updateNotif_temp);

													} else {
														new_array.add(anOld_array);
													}
												}
											}

										}
										// The stored set is replaced as a whole, not merged.
										Favoris.registerNotification( serveur, user, new_array, getApplicationContext());
										// met a jour la key
										Favoris.registerNotificationServerChangeKey(serveur, user, new_key, getApplicationContext());
									}
								}
							}
							else {
								//FirstLaunch, attempting to re-init !
								Favoris arr_Fav = Favoris.getFavoris(serveur, user, getApplicationContext());
								if (arr_Fav != null && arr_Fav.getUrl() != null && arr_Fav.getLogin() != null)
									jsParser.InitialParsingNotification(arr_Fav.getUrl(), arr_Fav.getUserKey(), arr_Fav.getLogin(), arr_Fav.getPass(), null, getApplicationContext());
							}

						}
					}
				}
			}
		}

		/**
		 * Vérification des notifications pour chaque serveur
		 */
		private void check_serveurs() {
			List<String> arr_notif_servers = Favoris.getNotificationServers(getApplicationContext());
			JSONParser jsParser = new JSONParser();
			List<String> changed_servers = new ArrayList<>();

			String key_to_server = "";
			String server = "";
			String user = "";
			String last_alarm_key;

			for (String server_entry : arr_notif_servers) {
				String[] parts = server_entry.split("-(?=[^-]*$)");
				if (parts.length > 1) {
					Log.d("Serveur ", parts[0] + " " + parts[1]);
					String serveur = parts[0];

					String connection_key = Favoris.getNotificationServerConnectionKey(parts[0], parts[1], getApplicationContext());

					last_alarm_key = Favoris.getNotificationServerChangeKey(parts[0], parts[1], getApplicationContext());

					if (connection_key.compareTo("") != 0) {
						JSONObject global = jsParser.getJSONFromAPI(serveur, connection_key, "lastalarmlogskey", 0, null);
						if (global != null) {
							// Compare les clé de chaque logs récupéré depuis l'API avec la clé de change
							// si il y a changement, l'application ajoute une notification
							String new_key = jsParser.LastAlarmLogKey(global);
							if ( new_key != null) {
								if (last_alarm_key.compareTo(new_key) != 0) {
									// met a jour la key
									Favoris.registerNotificationServerChangeKey(parts[0], parts[1], new_key, getApplicationContext());
									// ajout a la notification
									changed_servers.add("- " + parts[0]);
									// Only the last changed server is kept. It is used only when
									// exactly one server changed.
									server = parts[0];
									user = parts[1];
									key_to_server = connection_key;
								}
							}
							else {
								//FirstLaunch, attempting to re-init !
								Favoris arr_Fav = Favoris.getFavoris(parts[0], parts[1], getApplicationContext());
								if (arr_Fav != null && arr_Fav.getUrl() != null && arr_Fav.getLogin() != null)
									jsParser.InitialParsingNotification(arr_Fav.getUrl(), arr_Fav.getUserKey(), arr_Fav.getLogin(), arr_Fav.getPass(), null, getApplicationContext());
							}
						}
					}
				}
			}

			// Si il y a des notifications et si l'application est en background, alors une notification est envoyé
			if (isAppIsInBackground(getApplicationContext()) && changed_servers.size() > 0) {
                NotificationCompat.Builder mNotifyBuilder;
				mNotifyBuilder = new NotificationCompat.Builder(NotificationService.this.getApplicationContext())
						.setSmallIcon(R.drawable.icon_notification)
						// Set the Notification Title
						.setContentTitle("Nouvelles alarmes")
						.setContentInfo(getResources().getText(R.string.app_name))
						.setLights(0xFFFF3300, 5000, 500)
						.setVibrate(new long[] { 0, 300, 100});

				if (changed_servers.size() == 1){
					Intent intent = new Intent(getApplicationContext(), GlobalMenu.class);

					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.putExtra("vxkey", key_to_server);
					intent.putExtra("vxserv", server);
					intent.putExtra("vxuser", user);
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
					// refreshes its extras.
					PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					mNotifyBuilder.setContentIntent( contentIntent );

					mNotifyBuilder.setContentText(changed_servers.get(0));
				}
				else {
					Intent intent = new Intent(getApplicationContext(), GlobalMenu.class);
					intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// Create a pending intent that will trigger when the notification is tapped:
					PendingIntent contentIntent = PendingIntent.getActivity( getApplicationContext(), 0, intent, 0);
					mNotifyBuilder.setContentIntent( contentIntent );
					// Set the Notification Message
					String contentText = "";
					for (int i = 0; i < changed_servers.size(); i++) {
						contentText+=changed_servers.get(i);
						contentText+= "\n";
					}
					mNotifyBuilder.setContentText(contentText);
				}

				Notification mNotification = mNotifyBuilder.build();
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

				// The fixed id 0 keeps a single summary notification, which each new one replaces.
				notificationManager.notify(0, mNotification);
			}
		}

		/**
		 * Méthode du Thread qui doit être lancee en fonction des besoins
		 * @param arg0
		 * @return
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			        // Alarms are polled only while the application is not in the foreground.
			        if (isAppIsInBackground(getApplicationContext()))
					check_serveurs_alarms_id();

			return null;
		}

		/**
		 * Permet de détecter si l'application est en arrière plan ou à l'avant plan
		 * @param context
		 * @return
		 */
		private boolean isAppIsInBackground(Context context) {
			boolean isInBackground = true;

			// Above KITKAT_WATCH, the check looks for any foreground process that lists this
			// package. Older versions check the package of the top activity of the most recent
			// task.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
					if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						for (String activeProcess : processInfo.pkgList) {
							if (activeProcess.equals(context.getPackageName()))
								isInBackground = false;
						}
					}
				}

			} else {
				ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> processes = mActivityManager.getRunningTasks(1);
				ComponentName componentInfo = processes.get(0).topActivity;
				if (componentInfo.getPackageName().equals(context.getPackageName())) isInBackground = false;
			}

			return isInBackground;
		}

		/**
		 * Méthode du Thread qui est executé après le doInBackground
		 * @param result
		 */
		@Override
		protected void onPostExecute(final Void result) {
			// Stopping here ends the poll and triggers onDestroy, which releases the wake lock.
			NotificationService.this.stopSelf();
		}
	}
}
