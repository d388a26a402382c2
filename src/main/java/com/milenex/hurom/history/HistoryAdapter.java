/*
 * Supplies the rows of the history list shown by HistoryActivity, reading and writing that
 * activity's public fields: historyList, serverHistory, the serverSynced, dataChanged and created
 * flags, and the counters. getCount picks how many rows are shown from the sync and change flags,
 * and getView maps each list position to a historyList index, then fills a row's image and its
 * content, type and date labels. When synced, the first getView call after created is set reloads
 * historyList from SQLite, trims it to 15 entries and replaces the activity's list. Entries with
 * codeType -1 are displayed from server-style data; other entries are parsed from marker strings
 * in saveContents. Binding failures are caught and printed, and the progress indicator is hidden
 * once enough rows are drawn.
 */
package com.milenex.hurom.history;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.history.HistoryDbHelper;
import app.history.model.HistoryItem;
import app.util.PreferenceUtils;
import app.util.Utils;

import com.milenex.hurom.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter whose view fields refer to the row bound by the latest getView call, so each call
 * overwrites them before use.
 */
public class HistoryAdapter extends BaseAdapter {

	/**
	 * Owner of all list data; the adapter reads its flags and also writes historyList, created and
	 * rowCounter.
	 */
	private HistoryActivity activity;
	private int layoutResId;
	private LayoutInflater inflater;
	private int scrollOffset;
	private TextView contentView;
	private TextView typeView;
	private TextView dateView;
	private ImageView imageView;
	/**
	 * Holds either the server wmoption code or the local type prefix of the row last bound.
	 */
	private String resultType;
	/**
	 * Read only in the skip path, where lastPosition + 1 selects the map slot written.
	 */
	private int lastPosition;
	/**
	 * Sized to historyList's length at construction; the skip path stores the target index here
	 * and the skip count in counterMap, both at slot lastPosition + 1.
	 */
	private int[] positionMap = null;
	private int[] counterMap = null;

	public HistoryAdapter(HistoryActivity activity, int layoutResId) {
		this.activity = activity;
		this.layoutResId = layoutResId;
		this.inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.scrollOffset = 0;

		if (positionMap == null) {
			int mapSize = activity.historyList.size();
			positionMap = new int[mapSize];
			Arrays.fill(positionMap, 0);
		}
		if (counterMap == null) {
			int mapSize = activity.historyList.size();
			counterMap = new int[mapSize];
			Arrays.fill(counterMap, 0);
		}
	}

	@Override
	public int getCount() {

		// getView never runs for an empty list, so the progress indicator is hidden here instead.
		if (activity.historyList.size() == 0) {
			activity.historyProgress.setVisibility(View.GONE);
			return 0;
		}
		if (activity.serverSynced == true) {
			if (activity.dataChanged == false) {
				return activity.matchCount;
			} else {
				return activity.historyList.size();
			}
		} else {
			if (activity.dataChanged == false) {
				return activity.historyList.size() - activity.localOnlyCount;
			} else {
				return activity.historyList.size();
			}
		}
	}

	@Override
	public Object getItem(int position) {
		// Uses the position directly as a historyList index, without the shift getView may apply.
		return activity.historyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int itemPosition = position;

		try {
			if (convertView == null) {
				convertView = inflater.inflate(layoutResId, parent, false);
			}
			contentView = convertView.findViewById(R.id.txt1);
			typeView = convertView.findViewById(R.id.txt3);
			// A recycled row may still carry the red or green condition color.
			typeView.setTextColor(Color.BLACK);
			imageView = convertView.findViewById(R.id.img);
			dateView = convertView.findViewById(R.id.txt2);

			// sync 된 상태에서 sqlitedb 생성시 실행
			if (activity.serverSynced == true
					&& activity.serverHistory.equals(null) != true) {

				// Clearing created first means later getView calls skip the reload; replacing
				// historyList makes all later indexes refer to the reloaded list.
				if (activity.created == true) {
					activity.created = false;
					activity.historyList = new ArrayList<HistoryItem>();

					HistoryDbHelper dbHelper = HistoryDbHelper
							.getInstance(activity);
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					String[] columns = { "_id", "code_type", "result_type",
							"image", "save_time", "save_contents" };

					HistoryDbHelper.createTable(db);
					Cursor cursor = db.query("history_table",
							columns, null, null, null, null, null);

					// Each row is inserted at index 0, so rows read as A, B, C end up as [C, B,
					// A].
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						HistoryItem item = new HistoryItem();
						item.id = cursor.getInt(0);
						// code_type is stored as text; a non-numeric value throws into the outer
						// catch with created already false.
						item.codeType = Integer.parseInt(cursor.getString(1));
						item.resultType = cursor.getString(2);
						item.image = Utils.decodeBytes(cursor.getBlob(3));
						item.saveTime = cursor.getString(4);
						item.saveContents = cursor.getString(5);
						activity.historyList.add(0, item);
						cursor.moveToNext();
					}

					// 15개 이상 개수 제한
					if (activity.historyList.size() > 15) {
						// Trims from the tail so lower indexes stay valid: with 18 entries,
						// indexes 17, 16 and 15 are deleted from the table by id and from the
						// list, leaving 15. These are the first rows the query returned.
						for (int i = activity.historyList.size(); i > 15; i--) {
							HistoryDbHelper.deleteById(db, activity.historyList
									.get(i - 1).id);
							activity.historyList.remove(i - 1);
						}
					}
					cursor.close();
					db.close();
				}

				// sync 된상태에서 getView 반복호출시 실행
				String tempTime = activity.historyList.get(position).saveTime;
				// serverIndex is the first server record whose gettime equals this entry's
				// saveTime, or -1 if none does.
				int serverIndex = -1;
				for (int j = 0; j < activity.serverHistory.size(); j++) {
					if (tempTime.equals(activity.serverHistory.get(j)
							.gettime())) {
						serverIndex = j;
						break;
					}
				}
				// 로컬검색결과 보여주는부분
				if (activity.historyList.get(position).codeType != -1) {
					// A recycled URL row may have hidden the type label.
					typeView.setVisibility(View.VISIBLE);
					imageView.setImageBitmap((activity.historyList.get(position).image));

					// Local entries store the time as "yyyy.MM.dd-HH:mm:ss" and show it with a
					// space instead of the dash. If parsing fails, d stays null and formatting it
					// throws into the outer catch.
					String startTime = activity.historyList.get(position).saveTime;
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy.MM.dd-HH:mm:ss");

					Date d = null;
					try {
						d = dateFormat.parse(startTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
					dateView.setText(new SimpleDateFormat(
							"yyyy.MM.dd HH:mm:ss").format(d));
					String data = activity.historyList.get(position).saveContents;
					String content = null;
					String type = null;

					// Markers are tested in this order and the first one found wins. For Rurl the
					// content is the text between "srno=" and ";code", or "URL" when there is no
					// srno.
					if (data.contains("Rurl")) {

						content = "URL";
						if (data.contains("srno")) {
							String[] r = data.split("srno=");
							content = r[1].split(";code")[0];
						}
						type = "HiddenTag";
					} else if (data.contains("Rcard")) {
						// Takes the text after "N:" in the part before the first ';', so
						// "Rcard:N:abc;..." gives "abc".
						String result = data.split(";")[0];
						content = result.split("N:")[1];
						type = activity.getString(R.string.title_vcard);

					} else if (data.contains("Remail")) {
						// Uses the part before ";code:", then the text after "Remail:", then the
						// text after "M:".
						String[] dataarray = data.split(";code:");
						String[] resArray = dataarray[0].split("Remail:");
						content = resArray[1].split("M:")[1];
						type = activity.getString(R.string.title_email);

					} else if (data.contains("Rgps")) {
						// "Rgps:37.5,127.0code:..." gives content "37.5 127.0".
						String[] dataarray = data.split("code:");
						String[] resArray = dataarray[0].split("Rgps:");
						String[] latlon = resArray[1].split(",");
						content = latlon[0] + " " + latlon[1];
						type = activity.getString(R.string.title_gps);
					} else if (data.contains("Rtel")) {
						String[] dataarray = data.split(";code:");
						String[] result = dataarray[0].split("T:");
						content = result[1];
						type = activity.getString(R.string.title_tel);

					} else if (data.contains("Rsms")) {
						String[] dataarray = data.split("code:");
						// Keeps the text after "Rsms:" up to the first ';'.
						String[] resArray = dataarray[0].split("Rsms:");
						content = resArray[1].split(";")[0];
						type = activity.getString(R.string.title_sms);

					} else if (data.contains("Rmsg")) {
						String[] dataarray = data.split("code:");
						String[] resArray = dataarray[0].split("Rmsg:");
						content = resArray[1];
						type = activity.getString(R.string.title_message);

					} else if (serverIndex == -1) {
						String[] str = data.split("NVcard");
						JSONObject obj = null;
						try {
							obj = new JSONObject(str[1]);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String lang = "";
						try {
							lang = PreferenceUtils.getStringPref(activity,
									"save_lang");

						} catch (Exception e) {
							e.printStackTrace();
							lang = "en";
						}
						// zh 설정은 cn 키를 사용
						String langKey = "cn";
						// A pref containing "zh" maps to "cn", one containing cn, jp or ko is used
						// whole, e.g. "ko", and anything else, including a failed read, becomes
						// "en".
						if (!lang.contains("zh")) {
							if (lang.contains("cn") || lang.contains("jp")
									|| lang.contains("ko")) {
								langKey = lang;
							} else {
								langKey = "en";
							}
						}
						// The integer under the language key acts as a flag: a missing key, a
						// non-number or 0 selects "enname", and any other value selects the key
						// plus "name", e.g. "jpname".
						int i = 0;
						try {
							i = obj.getInt(langKey);
						} catch (Exception e) {
						}
						if (i == 0) {
							content = obj.getString("enname");
							type = activity.getString(R.string.title_vcard);
						} else {
							content = obj.getString(langKey + "name");
							type = activity.getString(R.string.title_vcard);
						}

					}
					typeView.setText(type);
					contentView.setText(content);

				} else {
					// 서버 기록에 없는 항목이면 다음 동기화된 항목으로 건너뜀
					if (serverIndex == -1) {
						// rowCounter counts the rows skipped for this row only.
						activity.rowCounter = 0;
						activity.rowCounter++;
						itemPosition = position + 1;
						// Finds the first later index whose pendingSync flag is false. Trace:
						// position 2, pendingSync[3] true and pendingSync[4] false: rowCounter
						// becomes 2 at i = 3, then itemPosition = 3 + 1 = 4. If no such index
						// exists, itemPosition stays position + 1.
						for (int i = itemPosition; i < activity.historyList
								.size(); i++) {
							if (!activity.pendingSync[i]) {
								itemPosition += activity.rowCounter - 1;
								break;
							} else {
								activity.rowCounter++;
							}
						}

						// The slot is skipped when it would equal the list size, which is past the
						// end of both maps.
						if (lastPosition + 1 != activity.historyList.size()) {
							counterMap[lastPosition + 1] = activity.rowCounter;
							positionMap[lastPosition + 1] = itemPosition;
						}
						// Looks up the server record for the target entry; if none matches,
						// serverIndex stays -1 and the later get(-1) throws into the outer catch.
						for (int i = 0; i < activity.serverHistory.size(); i++) {
							if (activity.historyList.get(itemPosition).saveTime
									.equals(activity.serverHistory.get(i)
											.gettime())) {
								serverIndex = i;
								break;
							}
						}
					}
					// URL rows hide the type label, so a recycled row must be made visible again.
					typeView.setVisibility(View.VISIBLE);
					contentView.setVisibility(View.VISIBLE);

					imageView = convertView
							.findViewById(R.id.img);
					imageView.setImageBitmap((activity.historyList.get(
							itemPosition).image));

					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy.MM.dd HH:mm:ss");
					dateFormat.setTimeZone(TimeZone
							.getTimeZone("Asia/Seoul"));
					// The server time is epoch milliseconds in text form and is shown in
					// Asia/Seoul time regardless of the device zone.
					dateView.setText(dateFormat.format(new Date(Long
							.parseLong(activity.serverHistory
									.get(serverIndex).gettime()))));

					// Codes outside 1 to 7 leave the labels as the recycled view had them.
					resultType = activity.serverHistory.get(serverIndex)
							.getwmoption();
					typeView.setTextColor(Color.BLACK);

					// The wmoption codes are 1 iqr, 2 vcard, 3 email, 4 gps, 5 tel, 6 and 7 sms.
					// Code 6 shows the phone number, while 7 shows the data text.
					if (resultType.equals("1")) {
						contentView
								.setText(activity.serverHistory.get(
										serverIndex).getdata());
						// Any data containing "http" is shown as "URL" with the type label hidden,
						// before the condition is checked.
						boolean isUrl = activity.serverHistory.get(
								serverIndex).getdata().contains("http");
						String condition = activity.serverHistory.get(
								serverIndex).getcondition();

						if (isUrl) {
							contentView.setText("URL");
							typeView.setVisibility(View.GONE);
						} else if (condition.equals("0")) {
							typeView.setText(activity
									.getString(R.string.txt_genuine));
							typeView.setTextColor(Color
									.parseColor("#00a500"));
						} else if (condition.equals("1")) {
							typeView.setText(activity
									.getString(R.string.warning));
							typeView.setTextColor(Color.RED);
						} else if (condition.equals("2")) {
							typeView.setText(activity
									.getString(R.string.txt_imitation));
							typeView.setTextColor(Color.RED);
						} else if (condition.equals("3")) {
							typeView.setText("HiddenTag");
						}

					} else if (resultType.equals("2")) {
						typeView.setText(activity
								.getString(R.string.title_vcard));
						contentView.setText(activity.serverHistory.get(
								serverIndex).getname());
					} else if (resultType.equals("3")) {
						contentView.setText(activity.serverHistory.get(
								serverIndex).getdata());
						typeView.setText(activity
								.getString(R.string.title_email));
					} else if (resultType.equals("4")) {
						contentView.setText("lat : "
								+ activity.serverHistory.get(serverIndex)
										.getlat()
								+ " lon : "
								+ activity.serverHistory.get(serverIndex)
										.getlon());
						typeView.setText(activity
								.getString(R.string.title_gps));
					} else if (resultType.equals("5")) {
						contentView.setText(activity.serverHistory.get(
								serverIndex).getdata());
						typeView.setText(activity
								.getString(R.string.title_tel));
					} else if (resultType.equals("6")) {
						contentView.setText(activity.serverHistory.get(
								serverIndex).gettel());
						typeView.setText(activity
								.getString(R.string.title_sms));
					} else if (resultType.equals("7")) {
						contentView.setText(activity.serverHistory.get(
								serverIndex).getdata());
						typeView.setText(activity
								.getString(R.string.title_sms));
					}
				}
			} else {

				// Resets the color and visibility that a condition label or a URL row may have
				// changed.
				typeView.setTextColor(Color.BLACK);
				typeView.setVisibility(View.VISIBLE);

				// Skips the local-only rows that getCount hides while the list is unchanged, so that
				// position 0 maps to index localOnlyCount. After a change every row is counted.
				itemPosition = activity.dataChanged ? position : position + activity.localOnlyCount;
				imageView.setImageBitmap((activity.historyList.get(itemPosition).image));

				// codeType -1 entries keep saveTime as epoch milliseconds and saveContents in the
				// "type=..." form.
				if (activity.historyList.get(itemPosition).codeType == -1) {

					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy.MM.dd HH:mm:ss");
					dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
					dateView.setText(dateFormat.format(new Date(Long
							.parseLong(activity.historyList.get(itemPosition).saveTime))));
					try {
						typeView.setTextColor(Color.BLACK);
						String saveContents;
						// saveContents has the form "type=field&&field...". The type is the text
						// before the first '=', and the fields may hold '=' themselves. For example,
						// "tel=0101234" gives type "tel" and field 0 "0101234".
						String data[] = (activity.historyList.get(itemPosition).saveContents)
								.split("=", 2);
						resultType = data[0];
						saveContents = data[1];
						// Example: "gps=37.5&&127.0" gives fields "37.5" and "127.0".
						String dataArray[] = saveContents.split("&&");

						// Field 0 is the condition and field 1 the data, so "iqr=0&&abc" shows
						// "abc" with the green genuine label.
						if (resultType.equals("iqr")) {
							contentView.setText(dataArray[1]);
							boolean isUrl = dataArray[1].contains("http");
							String condition = dataArray[0];
							if (isUrl) {
								typeView.setText(activity.getString(R.string.title_url));
								contentView.setText("URL");
								typeView.setVisibility(View.GONE);
							} else if (condition.equals("0")) {
								typeView.setText(activity.getString(R.string.txt_genuine));
								typeView.setTextColor(Color
										.parseColor("#00a500"));
							} else if (condition.equals("1")) {
								typeView.setText(activity.getString(R.string.warning));
								typeView.setTextColor(Color.RED);
							} else if (condition.equals("2")) {
								typeView.setText(activity.getString(R.string.txt_imitation));
								typeView.setTextColor(Color.RED);
							} else if (condition.equals("3")) {
								typeView.setText("HiddenTag");
							}

						} else if (resultType.equals("vcard")) {
							typeView.setText(activity.getString(R.string.title_vcard));
							// Needs at least seven fields; fewer throw into the catch below,
							// leaving the content label unchanged.
							contentView.setText(dataArray[6]);
						} else if (resultType.equals("email")) {
							contentView.setText(dataArray[0]);
							typeView.setText(activity.getString(R.string.title_email));
						} else if (resultType.equals("gps")) {
							contentView.setText("lat : " + dataArray[0]
									+ " lon : " + dataArray[1]);
							typeView.setText(activity.getString(R.string.title_gps));
						} else if (resultType.equals("tel")) {
							contentView.setText(dataArray[0]);
							typeView.setText(activity.getString(R.string.title_tel));
						} else if (resultType.equals("sms")) {
							contentView.setText(dataArray[0]);
							typeView.setText(activity.getString(R.string.title_sms));
						} else if (resultType.equals("message")) {
							contentView.setText(dataArray[0]);
							typeView.setText(activity.getString(R.string.title_message));
						}

					} catch (Exception e) {
						// Keeps a bad saveContents from reaching the outer catch; the image and
						// date are already set by then.
						e.printStackTrace();
					}
					// if local search
				} else {
					// Same marker parsing as the synced path, but the NVcard fallback needs no
					// server check here.
					String time = activity.historyList.get(itemPosition).saveTime;
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy.MM.dd-HH:mm:ss");

					Date d = null;
					try {
						d = dateFormat.parse(time);
					} catch (Exception e) {
						e.printStackTrace();
					}
					dateView.setText(new SimpleDateFormat(
							"yyyy.MM.dd HH:mm:ss").format(d));
					String data = activity.historyList.get(itemPosition).saveContents;
					String content = null;
					String type = null;

					if (data.contains("Rurl")) {

						content = "URL";
						if (data.contains("srno")) {
							String[] r = data.split("srno=");
							content = r[1].split(";code")[0];
						}
						type = "HiddenTag";
					} else if (data.contains("Rcard")) {
						String result = data.split(";")[0];
						content = result.split("N:")[1];
						type = activity.getString(R.string.title_vcard);

					} else if (data.contains("Remail")) {
						String[] dataarray = data.split(";code:");
						String[] resArray = dataarray[0].split("Remail:");
						content = resArray[1].split("M:")[1];
						type = activity.getString(R.string.title_email);

					} else if (data.contains("Rgps")) {
						String[] dataarray = data.split("code:");
						String[] resArray = dataarray[0].split("Rgps:");
						String[] latlon = resArray[1].split(",");
						content = latlon[0] + " " + latlon[1];
						type = activity.getString(R.string.title_gps);
					} else if (data.contains("Rtel")) {
						String[] dataarray = data.split(";code:");
						String[] result = dataarray[0].split("T:");
						content = result[1];
						type = activity.getString(R.string.title_tel);

					} else if (data.contains("Rsms")) {
						String[] dataarray = data.split("code:");
						String[] resArray = dataarray[0].split("Rsms:");
						content = resArray[1].split(";")[0];
						type = activity.getString(R.string.title_sms);

					} else if (data.contains("Rmsg")) {
						String[] dataarray = data.split("code:");
						String[] resArray = dataarray[0].split("Rmsg:");
						content = resArray[1];
						type = activity.getString(R.string.title_message);

					} else {
						String[] str = data.split("NVcard");
						JSONObject obj = null;
						try {
							obj = new JSONObject(str[1]);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String lang = "";
						try {
							lang = PreferenceUtils.getStringPref(activity,
									"save_lang");

						} catch (Exception e) {
							e.printStackTrace();
							lang = "en";
						}
						// zh 설정은 cn 키를 사용
						String langKey = "cn";
						if (!lang.contains("zh")) {
							if (lang.contains("cn") || lang.contains("jp")
									|| lang.contains("ko")) {
								langKey = lang;
							} else {
								langKey = "en";
							}
						}
						int i = 0;
						try {
							i = obj.getInt(langKey);
						} catch (Exception e) {
						}
						if (i == 0) {
							content = obj.getString("enname");
							type = activity.getString(R.string.title_vcard);
						} else {
							content = obj.getString(langKey + "name");
							type = activity.getString(R.string.title_vcard);
						}

					}
					typeView.setText(type);
					contentView.setText(content);
				}
			}

		} catch (Exception e) {
			// Any failure while binding is printed, and the partly filled row is still returned
			// below.
			e.printStackTrace();
		}

		// The progress indicator is hidden once the shown row at position 3 is drawn, or the last
		// shown row if there are fewer than 4.
		if (getCount() < 4) {
			if (position == getCount() - 1) {
				activity.historyProgress.setVisibility(View.GONE);
			}
		} else {
			if (position == 3) {
				activity.historyProgress.setVisibility(View.GONE);
			}
		}
		return convertView;
	}
}
