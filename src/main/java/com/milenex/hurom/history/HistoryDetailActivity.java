/*
 * Shows one saved scan-history record passed in through intent extras (image bytes, scan time,
 * stored text and a code type) and offers the matching follow-up action. onCreate reads the extras
 * and calls initViews, which binds the views, wires the listeners and then calls showRecord to
 * format the time and route the text to one show method. Records come in two layouts: when
 * codeType is -1 the text is "key=part&&part..." and is split into historyParts, and otherwise the
 * raw scanned text is searched for markers such as "Rurl" and cut apart with chained splits. Most
 * results fill the detail scroll view, while multi-language cards fill the main scroll view
 * instead. The bottom buttons call performAction, which repeats the same routing to launch mail,
 * dialer, map, SMS, contact-insert or web-page activities. historyContents, historyParts and the
 * user fields are shared state written by showRecord and the show methods, so performAction and
 * saveToContacts only work after showRecord has run.
 */
package com.milenex.hurom.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AnalyticsManager;
import app.util.DeviceHelper;
import app.util.PreferenceUtils;
import app.util.Utils;

import com.milenex.hurom.R;
import com.milenex.hurom.views.FontTextView;
import com.milenex.hurom.webviews.AdvertisePageActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDetailActivity extends Activity {

	/**
	 * Read from the "g_codetype" extra with -1 as the default, so a missing extra selects the
	 * "key=part&&part" layout, and any other value selects raw-text parsing.
	 */
	private int codeType;
	private RelativeLayout enBtnContainer=null, koBtnContainer=null, jpBtnContainer=null, zhBtnContainer=null;
	private ImageView enButton=null, koButton=null, jpButton=null, zhButton=null, resultImage;
	/**
	 * Decoded bitmap shown in photoImage; imageBytes holds the undecoded bytes from the same
	 * extra, which saveToContacts attaches as the contact photo.
	 */
	private Bitmap image=null;
	private byte[] imageBytes=null;
	/**
	 * uniqueTime is either a millisecond count or a "yyyy.MM.dd-HH:mm:ss" string. historyContents
	 * holds the type key for codeType -1 and the whole raw text otherwise, and showVcardInLanguage
	 * resets it to rawContents.
	 */
	private String uniqueTime=null, rawContents=null, historyContents=null;
	/**
	 * Only assigned by showRecord when codeType is -1, so every read of it sits behind a codeType
	 * == -1 check or inside a method reached only from that branch.
	 */
	private String[] historyParts;
	/**
	 * Values of the card JSON's "en", "ko", "cn" and "jp" keys, where 0 means the card has no data
	 * in that language; reset to 0 in onCreate and also set to 0 when a key is missing.
	 */
	private int hasEnglish, hasKorean, hasChinese, hasJapanese;
	/**
	 * Two-letter code used as the prefix of the card's JSON keys, for example "ko" + "name" looks
	 * up "koname".
	 */
	private String language;
	private ImageView photoImage=null;
	/**
	 * Each contentsTitleN/contentsTextN pair is one label/value row of the main scroll view, which
	 * only card records use.
	 */
	private TextView typeText=null, timeText=null, eventText3=null, contentsTitle1=null, contentsText1=null, spareText1=null, contentsTitle2=null, contentsText2=null, spareText2=null, contentsTitle3=null, contentsText3=null, spareText3=null, contentsTitle4=null, contentsText4=null, spareText4=null, contentsTitle5=null, contentsText5=null, spareText5=null, contentsTitle6=null, contentsText6=null, spareText6=null, contentsTitle7=null, contentsText7=null, spareText7=null, contentsTitle8=null, contentsText8=null, spareText8=null, contentsTitle9=null, contentsText9=null, spareText9=null, contentsTitle10=null, contentsText10=null, spareText10=null;
	/**
	 * Each detailTitleN is the single text line of one row in the detail scroll view; the show
	 * methods put label and value into it together.
	 */
	private TextView detailTitle1=null, detailTitle2=null, detailTitle3=null, detailTitle4=null, detailTitle5=null, detailTitle6=null, detailTitle7=null, detailTitle8=null, detailTitle9=null;
	private ScrollView mainScrollView=null, detailScrollView=null;
	private LinearLayout backButton=null;
	private FontTextView eventText2=null;
	/**
	 * bottomBtnLayout serves URL and tag-check results and starts out not clickable, while
	 * bottomBtnLayout2 serves the other result kinds; both call performAction.
	 */
	private RelativeLayout bottomBtnLayout=null, bottomBtnLayout2=null, spareLayout1=null, spareLayout2=null, spareLayout3=null, spareLayout4=null, spareLayout5=null, spareLayout6=null, spareLayout7=null, spareLayout8=null, spareLayout9=null, spareLayout10=null, spareLayout11=null;
	private LinearLayout detailContainer1=null, detailContainer2=null, detailContainer3=null, detailContainer4=null, detailContainer5=null, detailContainer6=null, detailContainer7=null, detailContainer8=null, detailContainer9=null;
	private LinearLayout contentsContainer1=null, contentsContainer2=null, contentsContainer3=null, contentsContainer4=null, contentsContainer5=null, contentsContainer6=null, contentsContainer7=null, contentsContainer8=null, contentsContainer9=null, contentsContainer10=null;
	/**
	 * saveDialog holds whichever dialog was shown last, either the save-contact prompt or the
	 * offline notice from performAction, and cancelClickListener dismisses through this field.
	 */
	private AlertDialog saveDialog=null, spareDialog=null;

	Tracker tracker;

	/**
	 * Card fields filled by showVcard or showVcardInLanguage from the card JSON and read by
	 * saveToContacts; they stay null until a card has been parsed.
	 */
	String userName = null;
	String userDepartment = null;
	String userPosition = null;
	String userDuty = null;
	String userAddress = null;
	String userEmail = null;
	String userTel = null;
	String userFax = null;
	String userMobile = null;
	String userCompany = null;


	/**
	 * The check on the view id guards against the listener being attached to any other view; only
	 * the back button leads to goBack.
	 */
	private OnClickListener backClickListener=new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.back_btn) {
				goBack();
			}
		}
	};

	/**
	 * Positive button of the save dialog; the dialog closes on its own after the click, so only
	 * the contact insert is started here.
	 */
	private DialogInterface.OnClickListener saveClickListener=new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			saveToContacts();
		}
	};

	/**
	 * Negative button of the save dialog; the null and isShowing checks avoid dismissing a dialog
	 * that was never created or is already closed.
	 */
	private DialogInterface.OnClickListener cancelClickListener=new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(saveDialog!=null&& saveDialog.isShowing()) {
				saveDialog.dismiss();
			}
		}
	};

	/**
	 * Builds a contacts "insert" intent from whichever layout the record uses and hands it to the
	 * contacts app, which lets the user confirm the new entry. The NVcard test comes first and
	 * only matches raw text, because for codeType -1 historyContents holds a lowercase key such as
	 * "vcard". Its branch uses the user fields set by showVcard; the other two branches re-read
	 * historyParts or re-parse the raw text.
	 */
	private void saveToContacts() {
		Intent intent=new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		//name, mobile, tel, fax, email, address
		if(historyContents.contains("NVcard")) {
			intent.putExtra(ContactsContract.Intents.Insert.NAME, userName);
			intent.putExtra(ContactsContract.Intents.Insert.COMPANY, userCompany);
			// Department, duty and position are joined into one job-title string, e.g. "Sales,
			// Team A, Manager"; a missing value shows up as "null" in the joined text.
			intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, userDepartment+", "+userDuty+", "+userPosition);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, userMobile);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, userTel);
			intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
			intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, userFax);
			intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, userEmail);
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			intent.putExtra(ContactsContract.Intents.Insert.POSTAL, userAddress);
			intent.putExtra(ContactsContract.Intents.Insert.POSTAL_TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
			// A photo can only be passed through the DATA extra as a ContentValues row with the
			// photo MIME type, so the scan image bytes travel in a one-row list.
			ArrayList<ContentValues> data = new ArrayList<ContentValues>();
			ContentValues row = new ContentValues();
			row.put(ContactsContract.Contacts.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
			row.put(ContactsContract.CommonDataKinds.Photo.PHOTO, imageBytes);
			data.add(row);
			intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
		} else if(codeType==-1) {
			// In the parts layout index 6 is the name, 8 the mobile, 2 the work phone, 1 the fax,
			// 4 the email and 7 the note, matching the indices showVcard displays.
			intent.putExtra(ContactsContract.Intents.Insert.NAME, historyParts[6]);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, historyParts[8]);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, historyParts[2]);
			intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
			intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, historyParts[1]);
			intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, historyParts[4]);
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			intent.putExtra(ContactsContract.Intents.Insert.NOTES, historyParts[7]);
		} else {
			// Raw cards hold nine ";"-separated items in the fixed order of toFind, and each value
			// is the text after its key: "Rcard:N:Kim".split("N:") gives ["Rcard:", "Kim"], so
			// index 1 is "Kim". Fewer than nine items, or an item without its key, throws
			// ArrayIndexOutOfBoundsException.
			String[] items=historyContents.split(";");
			String[] toFind={"N:", "O:", "T:", "F:", "H:", "M:", "A:", "U:", "NOTE:"};
			String[] newItems=new String[9];
			for(int i = 0; i < 9; i ++) {
				String item=items[i];
				String foundStr=toFind[i];
				newItems[i]=item.split(foundStr)[1];
			}
			// Positions follow toFind: 0 name, 1 company, 2 tel, 3 fax, 4 mobile, 5 mail, 6
			// address, 7 url, 8 note.
			intent.putExtra(ContactsContract.Intents.Insert.NAME, newItems[0]);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, newItems[4]);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
			intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, newItems[2]);
			intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
			intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, newItems[3]);
			intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL, newItems[5]);
			intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			intent.putExtra(ContactsContract.Intents.Insert.NOTES, newItems[8]);
		}
		startActivity(intent);
	}

	/**
	 * Formats the scan time, shows the photo, sets historyContents (and historyParts for codeType
	 * -1) and calls exactly one show method picked from the record's type. It is called last in
	 * initViews because every show method writes into views bound there.
	 */
	private void showRecord() {
		// The output is always shown in Seoul time, whichever zone the device is set to.
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		String formattedTime="";
		try {
			// First reads uniqueTime as milliseconds since the epoch; a non-numeric string throws
			// NumberFormatException and falls through to the older text layout.
			formattedTime=dateFormat.format(new Date(Long.parseLong(uniqueTime)));
		} catch (Exception e) {
			SimpleDateFormat dt=new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");
			Date timeDate=null;
			try {
				// The fallback accepts "yyyy.MM.dd-HH:mm:ss" and prints it again with a space in
				// place of the dash; if neither layout matches, timeDate stays null and the format
				// call below throws.
				timeDate=dt.parse(uniqueTime);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			formattedTime=dateFormat.format(timeDate);
		}
		photoImage.setImageBitmap(image);
		timeText.setText(formattedTime);

		String[] splitedResult;

		// app codes are stored as "type=part&&part&&...", other codes as the raw scanned text
		splitedResult=rawContents.split("=", 2);
		// For app codes this keeps the type key before the first "=" and the parts after it, which
		// may hold "=" themselves. Raw texts can contain "=" too (for example "srno="), so the raw
		// branch below puts the whole rawContents back.
		historyContents=splitedResult[0];
		if(codeType==-1) {
			historyParts = splitedResult[1].split("&&");
			// For "iqr" records part 0 is a status code, part 1 the serial or a link, part 2 the
			// scan address and part 3 the scan count; a part 1 holding "http" is shown as a URL
			// result.
			if (historyContents.equals("iqr")) {
				if (historyParts[1].contains("http")) {
					showUrl();
				} else {
					showIqr();
				}
			} else if (historyContents.equals("vcard")) {
				showVcard();
			} else if (historyContents.equals("email")) {
				showEmail();
			} else if (historyContents.equals("gps")) {
				showGps();
			} else if (historyContents.equals("tel")) {
				showTel();
			} else if (historyContents.equals("sms")) {
				showSms();
			} else if (historyContents.equals("message")) {
				showMessage();
			}
		} else {
			// The checks run in order and the first marker found wins, so a "Rurl" text with
			// "srno=" is shown as a tag check; text that matches none of the markers leaves the
			// screen unfilled.
			historyContents = rawContents;
			if (historyContents.contains("Rurl")) {
				if (historyContents.contains("srno=")) {
					showIqr();
				} else {
					showUrl();
				}
			} else if (historyContents.contains("Rcard")) {
				showVcard();
			} else if (historyContents.contains("Remail")) {
				showEmail();
			} else if (historyContents.contains("Rgps")) {
				showGps();
			} else if (historyContents.contains("Rtel")) {
				showTel();
			} else if (historyContents.contains("Rsms")) {
				showSms();
			} else if (historyContents.contains("Rmsg")) {
				showMessage();
			} else if (historyContents.contains("NVcard")) {
				showVcard();
			}
		}
	}

	private void showEmail() {
		String title=getString(R.string.title_email);
		typeText.setText(title);
		bottomBtnLayout2.setVisibility(View.VISIBLE);
		mainScrollView.setVisibility(View.GONE);
		detailScrollView.setVisibility(View.VISIBLE);
		String[] split1 = null;
		String mail = "";
		if(codeType!=-1) {
			split1 = historyContents.split(";code:");
			split1 = split1[0].split("Remail:");
			split1 = split1[1].split("M:");
			mail = split1[1];
			detailContainer1.setVisibility(View.VISIBLE);
			detailTitle1.setText(getString(R.string.history_mail)+" "+mail);
		} else {
			detailContainer1.setVisibility(View.VISIBLE);
			detailTitle1.setText(getString(R.string.history_mail) + " " + historyParts[0]);
		}
		eventText3.setVisibility(View.VISIBLE);
		eventText3.setText(getString(R.string.txt_his_mail));
		resultImage.setImageResource(R.drawable.result_04);
	}

	/**
	 * Shows the location result as two numbers separated by a space. In raw text the part between
	 * "Rgps:" and "code:" is split on commas and the first two pieces are shown; the parts layout
	 * keeps them in parts 0 and 1.
	 */
	private void showGps() {
		String title=getString(R.string.title_gps);
		typeText.setText(title);
		bottomBtnLayout2.setVisibility(View.VISIBLE);
		mainScrollView.setVisibility(View.GONE);
		detailScrollView.setVisibility(View.VISIBLE);
		String[] split1 = null;
		String latLong = "";
		if(codeType!=-1) {
			split1 = historyContents.split("code:");
			split1 = split1[0].split("Rgps:");
			split1 = split1[1].split(",");
			latLong = split1[0] + " " + split1[1];
			detailContainer1.setVisibility(View.VISIBLE);
			detailTitle1.setText(getString(R.string.title_gps) + " : " + latLong);
		} else {
			detailContainer1.setVisibility(View.VISIBLE);
			detailTitle1.setText(getString(R.string.title_gps)+" : "+historyParts[0]+" "+historyParts[1]);
		}
		eventText3.setVisibility(View.VISIBLE);
		eventText3.setText(getString(R.string.txt_his_map));
		resultImage.setImageResource(R.drawable.result_02);
	}

	/**
	 * Shows a tag-check result. Raw text only yields the serial between "srno=" and ";code". In
	 * the parts layout the status code sets title, colour and message: "0" keeps the button green
	 * and not clickable, "1" and "2" make it red and clickable so performAction can open the
	 * report page, and "3" hides it.
	 */
	private void showIqr() {
		String eventMessage=null, scanCountText=null, serialNo=null, option=null;
		int scanCount=0;
		mainScrollView.setVisibility(View.GONE);
		detailScrollView.setVisibility(View.VISIBLE);
		String[] split1 = null;
		if(codeType!=-1) {
			split1=historyContents.split("srno=");
			split1=split1[1].split(";code");
			serialNo=split1[0];
			typeText.setText("TagCheck");
			detailContainer1.setVisibility(View.VISIBLE);
			detailTitle1.setText(getString(R.string.txt_serial) + " " + serialNo);
		} else {
			bottomBtnLayout.setVisibility(View.VISIBLE);
			if (historyParts[0].equals("0")) {
				bottomBtnLayout.setBackgroundResource(R.drawable.click_background_green);
				option = getString(R.string.txt_genuine);
				eventMessage = getString(R.string.txt_genuine_message);
				typeText.setTextColor(Color.parseColor("#00a500"));
			} else if (historyParts[0].equals("1")) {
				bottomBtnLayout.setClickable(true);
				bottomBtnLayout.setBackgroundResource(R.drawable.click_background_red);
				option = getString(R.string.txt_warning);
				eventMessage = getString(R.string.txt_imitation_message) + " " + getString(R.string.txt_report);
				typeText.setTextColor(Color.RED);
			} else if (historyParts[0].equals("2")) {
				bottomBtnLayout.setClickable(true);
				bottomBtnLayout.setBackgroundResource(R.drawable.click_background_red);
				option = getString(R.string.txt_imitation);
				eventMessage = getString(R.string.txt_imitation_message) + " " + getString(R.string.txt_report);
				typeText.setTextColor(Color.RED);
			} else if (historyParts[0].equals("3")) {
				bottomBtnLayout.setVisibility(View.GONE);
				option = "TagCheck";
			}
			typeText.setText(option);
			eventText2.setText(eventMessage);
			detailContainer1.setVisibility(View.VISIBLE);
			detailTitle1.setText(getString(R.string.txt_serial) + " " + historyParts[1]);
			detailContainer2.setVisibility(View.VISIBLE);
			detailTitle2.setText(getString(R.string.txt_scan_address) + " " + historyParts[2]);
			// Part 3 must be a decimal number or parseInt throws; counts above 10 show a fixed
			// text, so "7" becomes "7" plus the count suffix while "11" becomes the max-count
			// text.
			scanCount = Integer.parseInt(historyParts[3]);
			if (scanCount > 10) {
				scanCountText = getString(R.string.txt_max_scan_count);
			} else {
				scanCountText = historyParts[3] + getString(R.string.txt_scan_count);
			}
			// contentsText3 belongs to the main scroll view, which this method hides, so only the
			// detail row below is visible.
			contentsText3.setText(scanCountText);
			detailContainer3.setVisibility(View.VISIBLE);
			detailTitle3.setText(getString(R.string.txt_accumulate_scan_count) + " " + scanCountText);
		}
	}

	/**
	 * Message records have no follow-up action, so unlike the other show methods this one leaves
	 * both bottom buttons hidden.
	 */
	private void showMessage() {
		typeText.setText(getString(R.string.title_message));
		mainScrollView.setVisibility(View.GONE);
		detailScrollView.setVisibility(View.VISIBLE);
		String[] split1 = null;
		String message = "";
		if(codeType!=-1) {
			split1 = historyContents.split("code:");
			split1 = split1[0].split("Rmsg:");
			message = split1[1];
			detailContainer1.setVisibility(View.VISIBLE);
			detailTitle1.setText(getString(R.string.title_message) + " : " + message);
		} else {
			detailContainer1.setVisibility(View.VISIBLE);
			detailTitle1.setText(getString(R.string.title_message) + " : " + historyParts[0]);
		}
	}

	/**
	 * Shows the SMS number and body. Raw example: "Rsms:5551234;Hi;code:1" is cut at "code:" to
	 * "Rsms:5551234;Hi;", after "Rsms:" to "5551234;Hi;", and split on ";" into ["5551234", "Hi"]
	 * because trailing empty strings are dropped, so a body containing ";" keeps only its first
	 * piece.
	 */
	private void showSms() {
		typeText.setText(getString(R.string.title_sms));
		bottomBtnLayout2.setVisibility(View.VISIBLE);
		mainScrollView.setVisibility(View.GONE);
		detailScrollView.setVisibility(View.VISIBLE);
		String[] split1 = null;
		String phone = "", message = "";
		if(codeType!=-1) {
			split1 = historyContents.split("code:");
			split1 = split1[0].split("Rsms:");
			split1 = split1[1].split(";");
			phone = split1[0];
			message = split1[1];
			detailContainer1.setVisibility(View.VISIBLE);
			detailTitle1.setText(getString(R.string.title_sms) + " : " + phone);
			detailContainer2.setVisibility(View.VISIBLE);
			detailTitle2.setText(getString(R.string.title_message) + " : " + message);
		} else {
			detailContainer1.setVisibility(View.VISIBLE);
			detailTitle1.setText(getString(R.string.title_sms) + " : " + historyParts[0]);
			detailContainer2.setVisibility(View.VISIBLE);
			detailTitle2.setText(getString(R.string.title_message) + " : " + historyParts[1]);
		}
		eventText3.setVisibility(View.VISIBLE);
		eventText3.setText(getString(R.string.txt_his_msg));
		resultImage.setImageResource(R.drawable.result_03);
	}

	/**
	 * Shows the phone number. Raw example: "Rtel:T:5551234;code:1" is cut at ";code:" to
	 * "Rtel:T:5551234" and after "T:" to "5551234"; "Rtel:" itself cannot match because the split
	 * is case-sensitive.
	 */
	private void showTel() {
		typeText.setText(getString(R.string.title_tel));
		bottomBtnLayout2.setVisibility(View.VISIBLE);
		mainScrollView.setVisibility(View.GONE);
		detailScrollView.setVisibility(View.VISIBLE);
		String[] split1 = null;
		String tele = "";
		if(codeType!=-1) {
			split1 = historyContents.split(";code:");
			split1 = split1[0].split("T:");
			tele = split1[1];
			detailContainer1.setVisibility(View.VISIBLE);
			detailTitle1.setText(getString(R.string.history_tel) + " " + tele);
		} else {
			detailContainer1.setVisibility(View.VISIBLE);
			detailTitle1.setText(getString(R.string.history_tel) + " " + historyParts[0]);
		}
		eventText3.setVisibility(View.VISIBLE);
		eventText3.setText(getString(R.string.txt_his_call));
		resultImage.setImageResource(R.drawable.result_06);
	}

	/**
	 * Shows a URL or tag-check result with the same status handling as showIqr, but the scan
	 * address goes in row 1 and the count in row 2. Raw-text URLs only get a title, and
	 * performAction has no action for a "Rurl" text without "srno=".
	 */
	private void showUrl() {
		String eventMessage = null, scanCountText = null, option = "URL";
		int scanCount = 0;
		bottomBtnLayout.setVisibility(View.VISIBLE);
		mainScrollView.setVisibility(View.GONE);
		detailScrollView.setVisibility(View.VISIBLE);

		if (codeType != -1) {
			typeText.setText("URL");
		} else {
			if (historyParts[0].equals("0")) {
				bottomBtnLayout.setBackgroundResource(R.drawable.click_background_green);
				eventMessage = getString(R.string.txt_genuine_message);
			} else if (historyParts[0].equals("1")) {
				bottomBtnLayout.setClickable(true);
				bottomBtnLayout.setBackgroundResource(R.drawable.click_background_red);
				eventMessage = getString(R.string.txt_imitation_message) + " " + getString(R.string.txt_report);
			} else if (historyParts[0].equals("2")) {
				bottomBtnLayout.setClickable(true);
				bottomBtnLayout.setBackgroundResource(R.drawable.click_background_red);
				eventMessage = getString(R.string.txt_imitation_message) + " " + getString(R.string.txt_report);
			} else if (historyParts[0].equals("3")) {
				// Status "3" makes the button clickable but also hides it, so it cannot be
				// pressed.
				bottomBtnLayout.setClickable(true);
				bottomBtnLayout.setVisibility(View.GONE);
				option = "TagCheck";
			}
			typeText.setText(option);
			eventText2.setText(eventMessage);
			detailContainer1.setVisibility(View.VISIBLE);
			detailTitle1.setText(getString(R.string.txt_scan_address) + " " + historyParts[2]);
			detailContainer2.setVisibility(View.VISIBLE);
			scanCount = Integer.parseInt(historyParts[3]);
			if (scanCount > 10) {
				scanCountText = getString(R.string.txt_max_scan_count);
			} else {
				scanCountText = historyParts[3] + getString(R.string.txt_scan_count);
			}
			detailTitle2.setText(getString(R.string.txt_accumulate_scan_count) + " " + scanCountText);
		}
	}

	/**
	 * Shows a business card in one of three layouts. NVcard raw text carries JSON after the marker
	 * and is drawn in the main scroll view with tappable links and language buttons; other raw
	 * cards and parts-layout cards are drawn as nine detail rows. The user fields set here are the
	 * ones saveToContacts later reads.
	 */
	private void showVcard() {
		String[] splitedResult;
		String title=getString(R.string.title_vcard);
		typeText.setText(title);
		bottomBtnLayout2.setVisibility(View.VISIBLE);
		if(codeType!=-1) {
			if (historyContents.contains("NVcard")) {
				try {
					splitedResult = historyContents.split("NVcard");
					// Everything after the first "NVcard" must be one JSON object; a parse failure
					// jumps to the catch below, and the rows are still drawn with whatever the
					// user fields held before.
					JSONObject json = new JSONObject(splitedResult[1]);
					language = "en";
					try {
						// Each language flag is read on its own, so a missing key only zeroes that
						// flag; its button stays visible, because only an explicit 0 hides it.
						hasEnglish = json.getInt("en");
						if (hasEnglish == 0) {
							enBtnContainer.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						hasEnglish = 0;
					}
					try {
						hasKorean = json.getInt("ko");
						if (hasKorean == 0) {
							koBtnContainer.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						hasKorean = 0;
					}
					try {
						hasChinese = json.getInt("cn");
						if (hasChinese == 0) {
							zhBtnContainer.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						e.printStackTrace();
						hasChinese = 0;
					}
					try {
						hasJapanese = json.getInt("jp");
						if (hasJapanese == 0) {
							jpBtnContainer.setVisibility(View.GONE);
							// When Japanese and Chinese are both hidden, the Korean button
							// container is right-aligned so the remaining buttons stay together.
							if (hasChinese == 0) {
								koBtnContainer.setGravity(Gravity.RIGHT);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						hasJapanese = 0;
					}
					try {
						// The saved preference is mapped to a card key: any value containing "zh"
						// becomes "cn", values containing "cn", "jp" or "ko" are kept exactly as
						// read, and anything else becomes "en".
						language = PreferenceUtils.getStringPref(this, "save_lang");
					} catch (Exception e) {
						e.printStackTrace();
						language = "en";
					}
					if (language.contains("zh")) {
						language = "cn";
					} else if (language.contains("cn")) {
					} else if (language.contains("jp")) {
					} else if (language.contains("ko")) {
					} else {
						language = "en";
					}
					int hasAppLanguage = 0;
					try {
						// A language the card lacks, or a kept value such as "ko-KR" that is not
						// itself a key, leaves hasAppLanguage at 0 and triggers the fallback
						// below.
						hasAppLanguage = json.getInt(language);
					} catch (Exception e) {
					}
					// fall back to the first language the card provides
					if (hasAppLanguage == 0) {
						if (hasEnglish != 0) {
							language = "en";
							enButton.setBackgroundResource(R.drawable.english);
						} else {
							if (hasKorean != 0) {
								language = "ko";
								koButton.setBackgroundResource(R.drawable.korean);
							} else {
								if (hasChinese != 0) {
									language = "cn";
									zhButton.setBackgroundResource(R.drawable.chinese);
								} else {
									language = "jp";
									jpButton.setBackgroundResource(R.drawable.japanese);
								}
							}
						}
					} else {
						if(language.contains("en")) {
							enButton.setBackgroundResource(R.drawable.english);
						}  else if (language.contains("ko")) {
							koButton.setBackgroundResource(R.drawable.korean);
						} else if (language.contains("jp")) {
							jpButton.setBackgroundResource(R.drawable.japanese);
						} else if (language.contains("cn")) {
							zhButton.setBackgroundResource(R.drawable.chinese);
						}
					}
					// Every key is required: the first missing one throws JSONException, so the
					// user fields after it keep their earlier values.
					userName = json.getString(language + "name");
					userDepartment = json.getString(language + "part");
					userPosition = json.getString(language + "position");
					userDuty = json.getString(language + "duty");
					userAddress = json.getString(language + "address");
					userEmail = json.getString(language + "email");
					userTel = json.getString(language + "tel");
					userFax = json.getString(language + "fax");
					userMobile = json.getString(language + "mobile");
					userCompany = json.getString("company");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mainScrollView.setVisibility(View.VISIBLE);
				detailScrollView.setVisibility(View.GONE);
				contentsContainer1.setVisibility(View.VISIBLE);
				contentsTitle1.setText("NAME");
				contentsText1.setText(userName);
				contentsContainer2.setVisibility(View.VISIBLE);
				contentsTitle2.setText("MAIL");
				contentsText2.setText(Html.fromHtml("<u>" + userEmail + "</u>"));
				contentsText2.setTextColor(Color.BLUE);
				// The listener captures the current value, so later language switches must install
				// new listeners, which showVcardInLanguage does.
				final String email = userEmail;
				contentsText2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping recolours the link to mark it as used; getColor with a Theme
						// argument exists from API 23, and older releases need the one-argument
						// form.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
							contentsText2.setTextColor(getResources().getColor(R.color.bg_pouple, null));
						} else{
							contentsText2.setTextColor(getResources().getColor(R.color.bg_pouple));
						}
						try {
							Uri uri=Uri.parse("mailto:"+email);
							Intent intent=new Intent(Intent.ACTION_SENDTO, uri);
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
							Toast.makeText(HistoryDetailActivity.this, getString(R.string.txt_no_mail), Toast.LENGTH_SHORT).show();
						}
					}
				});
				contentsContainer3.setVisibility(View.VISIBLE);
				contentsTitle3.setText("PHONE");
				contentsText3.setText(Html.fromHtml("<u>" + userMobile + "</u>"));
				contentsText3.setTextColor(Color.BLUE);
				final String phoneNum = userMobile;
				contentsText3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
							contentsText3.setTextColor(getResources().getColor(R.color.bg_pouple, null));
						} else{
							contentsText3.setTextColor(getResources().getColor(R.color.bg_pouple));
						}
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
						startActivity(intent);
					}
				});
				contentsContainer4.setVisibility(View.VISIBLE);
				contentsTitle4.setText("TEL");
				contentsText4.setText(Html.fromHtml("<u>" + userTel + "</u>"));
				contentsText4.setTextColor(Color.BLUE);
				final String telephone = userTel;
				contentsText4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
							contentsText4.setTextColor(getResources().getColor(R.color.bg_pouple, null));
						} else{
							contentsText4.setTextColor(getResources().getColor(R.color.bg_pouple));
						}
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telephone));
						startActivity(intent);
					}
				});
				contentsContainer5.setVisibility(View.VISIBLE);
				contentsTitle5.setText("FAX");
				contentsText5.setText(userFax);
				contentsContainer6.setVisibility(View.VISIBLE);
				contentsTitle6.setText("COMPANY");
				contentsText6.setText(userCompany);
				contentsContainer7.setVisibility(View.VISIBLE);
				contentsTitle7.setText("D.PA");
				contentsText7.setText(userDepartment);
				contentsContainer8.setVisibility(View.VISIBLE);
				contentsTitle8.setText("TEAM");
				contentsText8.setText(userDuty);
				contentsContainer9.setVisibility(View.VISIBLE);
				contentsTitle9.setText("DUTY");
				contentsText9.setText(userPosition);
				contentsContainer10.setVisibility(View.VISIBLE);
				contentsTitle10.setText("ADDRESS");
				contentsText10.setText(userAddress);
				eventText3.setVisibility(View.VISIBLE);
				eventText3.setText(getString(R.string.txt_his_address));
			} else {
				// Same nine-key parse as in saveToContacts, with identical failure cases, but the
				// rows are shown in a different order: name, mail, company, tel, fax, mobile,
				// address, url, note.
				String[] items = historyContents.split(";");
				String[] toFind = {"N:", "O:", "T:", "F:", "H:", "M:", "A:", "U:", "NOTE:"};
				String[] newItems = new String[9];
				for (int i = 0; i < 9; i++) {
					String item = items[i];
					String foundStr = toFind[i];
					newItems[i] = item.split(foundStr)[1];
				}
				mainScrollView.setVisibility(View.GONE);
				detailScrollView.setVisibility(View.VISIBLE);
				detailContainer1.setVisibility(View.VISIBLE);
				detailTitle1.setText(getString(R.string.history_name) + newItems[0]);
				detailContainer2.setVisibility(View.VISIBLE);
				detailTitle2.setText(getString(R.string.history_mail) + newItems[5]);
				detailContainer3.setVisibility(View.VISIBLE);
				detailTitle3.setText(getString(R.string.history_company) + newItems[1]);
				detailContainer4.setVisibility(View.VISIBLE);
				detailTitle4.setText(getString(R.string.history_tel) + newItems[2]);
				detailContainer5.setVisibility(View.VISIBLE);
				detailTitle5.setText(getString(R.string.history_fax) + newItems[3]);
				detailContainer6.setVisibility(View.VISIBLE);
				detailTitle6.setText(getString(R.string.history_phone) + newItems[4]);
				detailContainer7.setVisibility(View.VISIBLE);
				detailTitle7.setText(getString(R.string.history_address) + newItems[6]);
				detailContainer8.setVisibility(View.VISIBLE);
				detailTitle8.setText(getString(R.string.history_url) + newItems[7]);
				detailContainer9.setVisibility(View.VISIBLE);
				detailTitle9.setText(getString(R.string.history_note) + newItems[8]);
				eventText3.setVisibility(View.VISIBLE);
				eventText3.setText(getString(R.string.txt_his_address));
			}
		} else {
			// Parts-layout cards: part 0 company, 1 fax, 2 tel, 3 url, 4 mail, 5 address, 6 name,
			// 7 note, 8 mobile.
			mainScrollView.setVisibility(View.GONE);
			detailScrollView.setVisibility(View.VISIBLE);
			detailContainer1.setVisibility(View.VISIBLE);
			detailTitle1.setText(getString(R.string.history_name) + historyParts[6]);
			detailContainer2.setVisibility(View.VISIBLE);
			detailTitle2.setText(getString(R.string.history_mail) + historyParts[4]);
			detailContainer3.setVisibility(View.VISIBLE);
			detailTitle3.setText(getString(R.string.history_company) + historyParts[0]);
			detailContainer4.setVisibility(View.VISIBLE);
			detailTitle4.setText(getString(R.string.history_tel) + historyParts[2]);
			detailContainer5.setVisibility(View.VISIBLE);
			detailTitle5.setText(getString(R.string.history_fax) + historyParts[1]);
			detailContainer6.setVisibility(View.VISIBLE);
			detailTitle6.setText(getString(R.string.history_phone) + historyParts[8]);
			detailContainer7.setVisibility(View.VISIBLE);
			detailTitle7.setText(getString(R.string.history_address) + historyParts[5]);
			detailContainer8.setVisibility(View.VISIBLE);
			detailTitle8.setText(getString(R.string.history_url) + historyParts[3]);
			detailContainer9.setVisibility(View.VISIBLE);
			detailTitle9.setText(getString(R.string.history_note) + historyParts[7]);
			eventText3.setVisibility(View.VISIBLE);
			eventText3.setText(getString(R.string.txt_his_address));
		}
		// Every card branch ends with the same result image, so it is set once after the branches.
		resultImage.setImageResource(R.drawable.result_01);
	}

	/**
	 * Redraws an NVcard card in the language whose button was pressed; the button handler has
	 * already set the row titles and button images. It re-parses the JSON from rawContents each
	 * time instead of keeping the object. A flag of 0 loads the fixed English keys listed below,
	 * and a missing flag key throws before any field is replaced, so the previous language stays
	 * on screen.
	 */
	private void showVcardInLanguage(String language) {
		String[] splitedResult;
		historyContents=rawContents;
		try {
			splitedResult=historyContents.split("NVcard");
			JSONObject json=new JSONObject(splitedResult[1]);
			int hasSelectedLanguage=json.getInt(language);
			if(hasSelectedLanguage==0) {
				userName=json.getString("enname");
				userDepartment=json.getString("enpart");
				userPosition=json.getString("enpos");
				userDuty=json.getString("enduty");
				userAddress=json.getString("enadd");
				userEmail=json.getString("enmail");
				userTel=json.getString("entel");
				userFax=json.getString("enfax");
				userMobile=json.getString("enmobile");
				userCompany=json.getString("company");
			} else {
				userName=json.getString(language+"name");
				userDepartment=json.getString(language+"part");
				userPosition=json.getString(language+"position");
				userDuty=json.getString(language+"duty");
				userAddress=json.getString(language+"address");
				userEmail=json.getString(language+"email");
				userTel=json.getString(language+"tel");
				userFax=json.getString(language+"fax");
				userMobile=json.getString(language+"mobile");
				userCompany=json.getString("company");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Same row filling and link listeners as the NVcard branch of showVcard, minus the titles,
		// which the caller sets before calling.
		mainScrollView.setVisibility(View.VISIBLE);
		detailScrollView.setVisibility(View.GONE);
		contentsContainer1.setVisibility(View.VISIBLE);
		contentsText1.setText(userName);
		contentsContainer2.setVisibility(View.VISIBLE);
		contentsText2.setText(Html.fromHtml("<u>" + userEmail + "</u>"));
		contentsText2.setTextColor(Color.BLUE);
		final String email=userEmail;
		contentsText2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					contentsText2.setTextColor(getResources().getColor(R.color.bg_pouple, null));
				} else{
					contentsText2.setTextColor(getResources().getColor(R.color.bg_pouple));
				}
				try {
					Uri uri=Uri.parse("mailto:"+email);
					Intent intent=new Intent(Intent.ACTION_SENDTO, uri);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(HistoryDetailActivity.this, getString(R.string.txt_no_mail), Toast.LENGTH_SHORT).show();
				}
			}
		});
		contentsContainer3.setVisibility(View.VISIBLE);
		contentsText3.setText(Html.fromHtml("<u>" + userMobile + "</u>"));
		contentsText3.setTextColor(Color.BLUE);
		final String phoneNum=userMobile;
		contentsText3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					contentsText3.setTextColor(getResources().getColor(R.color.bg_pouple, null));
				} else{
					contentsText3.setTextColor(getResources().getColor(R.color.bg_pouple));
				}
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
				startActivity(intent);
			}
		});
		contentsContainer4.setVisibility(View.VISIBLE);
		contentsText4.setText(Html.fromHtml("<u>" + userTel + "</u>"));
		contentsText4.setTextColor(Color.BLUE);
		final String telephone=userTel;
		contentsText4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					contentsText4.setTextColor(getResources().getColor(R.color.bg_pouple, null));
				} else{
					contentsText4.setTextColor(getResources().getColor(R.color.bg_pouple));
				}
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telephone));
				startActivity(intent);
			}
		});
		contentsContainer5.setVisibility(View.VISIBLE);
		contentsText5.setText(userFax);
		contentsContainer6.setVisibility(View.VISIBLE);
		contentsText6.setText(userCompany);
		contentsContainer7.setVisibility(View.VISIBLE);
		contentsText7.setText(userDepartment);
		contentsContainer8.setVisibility(View.VISIBLE);
		contentsText8.setText(userDuty);
		contentsContainer9.setVisibility(View.VISIBLE);
		contentsText9.setText(userPosition);
		contentsContainer10.setVisibility(View.VISIBLE);
		contentsText10.setText(userAddress);
		eventText3.setVisibility(View.VISIBLE);
		eventText3.setText(getString(R.string.txt_his_address));
	}

	/**
	 * Binds every view and wires the listeners, then ends by calling showRecord, which needs all
	 * of these views bound. It reads rawContents, so onCreate must set the extras first. The
	 * language-button listeners use title views bound further down, which is fine because they
	 * only run on a later click.
	 */
	private void initViews() {
		enBtnContainer=findViewById(R.id.en_btn_con);
		koBtnContainer=findViewById(R.id.ko_btn_con);
		jpBtnContainer=findViewById(R.id.jp_btn_con);
		zhBtnContainer=findViewById(R.id.zh_btn_con);
		enButton=findViewById(R.id.en_btn);
		enButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				enButton.setBackgroundResource(R.drawable.english);
				koButton.setBackgroundResource(R.drawable.korean_click);
				jpButton.setBackgroundResource(R.drawable.japanese_click);
				zhButton.setBackgroundResource(R.drawable.chinese_click);
				contentsTitle1.setText("NAME");
				contentsTitle2.setText("MAIL");
				contentsTitle3.setText("PHONE");
				contentsTitle4.setText("TEL");
				contentsTitle5.setText("FAX");
				contentsTitle6.setText("COMPANY");
				contentsTitle7.setText("D.PART");
				contentsTitle8.setText("TEAM");
				contentsTitle9.setText("DUTY");
				contentsTitle10.setText("ADDRESS");
				showVcardInLanguage("en");
			}
		});
		koButton=findViewById(R.id.ko_btn);
		koButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				enButton.setBackgroundResource(R.drawable.english_click);
				koButton.setBackgroundResource(R.drawable.korean);
				jpButton.setBackgroundResource(R.drawable.japanese_click);
				zhButton.setBackgroundResource(R.drawable.chinese_click);
				contentsTitle1.setText("이름");
				contentsTitle2.setText("메일");
				contentsTitle3.setText("휴대폰");
				contentsTitle4.setText("전화");
				contentsTitle5.setText("팩스");
				contentsTitle6.setText("회사");
				contentsTitle7.setText("부서");
				contentsTitle8.setText("팀");
				contentsTitle9.setText("직책");
				contentsTitle10.setText("주소");
				showVcardInLanguage("ko");
			}
		});
		jpButton=findViewById(R.id.jp_btn);
		jpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				enButton.setBackgroundResource(R.drawable.english_click);
				koButton.setBackgroundResource(R.drawable.korean_click);
				jpButton.setBackgroundResource(R.drawable.japanese);
				zhButton.setBackgroundResource(R.drawable.chinese_click);
				contentsTitle1.setText("氏名");
				contentsTitle2.setText("メールアドレス");
				contentsTitle3.setText("携帯電話");
				contentsTitle4.setText("電話");
				contentsTitle5.setText("ファックス");
				contentsTitle6.setText("会社");
				contentsTitle7.setText("部署");
				contentsTitle8.setText("チーム");
				contentsTitle9.setText("職位");
				contentsTitle10.setText("アドレス");
				showVcardInLanguage("jp");
			}
		});
		zhButton=findViewById(R.id.zh_btn);
		zhButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				enButton.setBackgroundResource(R.drawable.english_click);
				koButton.setBackgroundResource(R.drawable.korean_click);
				jpButton.setBackgroundResource(R.drawable.japanese_click);
				zhButton.setBackgroundResource(R.drawable.chinese);
				contentsTitle1.setText("姓名");
				contentsTitle2.setText("邮箱");
				contentsTitle3.setText("移动电话");
				contentsTitle4.setText("电话");
				contentsTitle5.setText("传真");
				contentsTitle6.setText("公司");
				contentsTitle7.setText("部门");
				contentsTitle8.setText("组");
				contentsTitle9.setText("职务");
				contentsTitle10.setText("地址");
				showVcardInLanguage("cn");
			}
		});
		resultImage=findViewById(R.id.history_img);
		// All four language buttons are shown for NVcard text only; showVcard then hides the ones
		// whose flag is 0.
		if(rawContents.contains("NVcard")) {
			enBtnContainer.setVisibility(View.VISIBLE);
			koBtnContainer.setVisibility(View.VISIBLE);
			jpBtnContainer.setVisibility(View.VISIBLE);
			zhBtnContainer.setVisibility(View.VISIBLE);
		}
		photoImage=findViewById(R.id.photo_img);
		typeText=findViewById(R.id.type_text);
		timeText=findViewById(R.id.time_text);
		eventText3=findViewById(R.id.event_button_txt3);
		contentsContainer1=findViewById(R.id.contents_text_container_01);
		contentsTitle1=findViewById(R.id.contents_text_title_01);
		contentsText1=findViewById(R.id.contents_text_contents_01);
		contentsContainer2=findViewById(R.id.contents_text_container_02);
		contentsTitle2=findViewById(R.id.contents_text_title_02);
		contentsText2=findViewById(R.id.contents_text_contents_02);
		contentsContainer3=findViewById(R.id.contents_text_container_03);
		contentsTitle3=findViewById(R.id.contents_text_title_03);
		contentsText3=findViewById(R.id.contents_text_contents_03);
		contentsContainer4=findViewById(R.id.contents_text_container_04);
		contentsTitle4=findViewById(R.id.contents_text_title_04);
		contentsText4=findViewById(R.id.contents_text_contents_04);
		contentsContainer5=findViewById(R.id.contents_text_container_05);
		contentsTitle5=findViewById(R.id.contents_text_title_05);
		contentsText5=findViewById(R.id.contents_text_contents_05);
		contentsContainer6=findViewById(R.id.contents_text_container_06);
		contentsTitle6=findViewById(R.id.contents_text_title_06);
		contentsText6=findViewById(R.id.contents_text_contents_06);
		contentsContainer7=findViewById(R.id.contents_text_container_07);
		contentsTitle7=findViewById(R.id.contents_text_title_07);
		contentsText7=findViewById(R.id.contents_text_contents_07);
		contentsContainer8=findViewById(R.id.contents_text_container_08);
		contentsTitle8=findViewById(R.id.contents_text_title_08);
		contentsText8=findViewById(R.id.contents_text_contents_08);
		contentsContainer9=findViewById(R.id.contents_text_container_09);
		contentsTitle9=findViewById(R.id.contents_text_title_09);
		contentsText9=findViewById(R.id.contents_text_contents_09);
		contentsContainer10=findViewById(R.id.contents_text_container_10);
		contentsTitle10=findViewById(R.id.contents_text_title_10);
		contentsText10=findViewById(R.id.contents_text_contents_10);

		mainScrollView=findViewById(R.id.scrollView);
		detailScrollView=findViewById(R.id.scrollView2);
		detailContainer1=findViewById(R.id.contents2_text_container_01);
		detailTitle1=findViewById(R.id.contents2_text_title_01);
		detailContainer2=findViewById(R.id.contents2_text_container_02);
		detailTitle2=findViewById(R.id.contents2_text_title_02);
		detailContainer3=findViewById(R.id.contents2_text_container_03);
		detailTitle3=findViewById(R.id.contents2_text_title_03);
		detailContainer4=findViewById(R.id.contents2_text_container_04);
		detailTitle4=findViewById(R.id.contents2_text_title_04);
		detailContainer5=findViewById(R.id.contents2_text_container_05);
		detailTitle5=findViewById(R.id.contents2_text_title_05);
		detailContainer6=findViewById(R.id.contents2_text_container_06);
		detailTitle6=findViewById(R.id.contents2_text_title_06);
		detailContainer7=findViewById(R.id.contents2_text_container_07);
		detailTitle7=findViewById(R.id.contents2_text_title_07);
		detailContainer8=findViewById(R.id.contents2_text_container_08);
		detailTitle8=findViewById(R.id.contents2_text_title_08);
		detailContainer9=findViewById(R.id.contents2_text_container_09);
		detailTitle9=findViewById(R.id.contents2_text_title_09);

		bottomBtnLayout=findViewById(R.id.bottom_btn_area_layout);
		bottomBtnLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				performAction();
			}
		});
		// setOnClickListener makes a view clickable, so this call must come after it to keep the
		// button inert until showIqr or showUrl enable it for warning statuses.
		bottomBtnLayout.setClickable(false);
		eventText2=findViewById(R.id.event_button_txt2);
		backButton=findViewById(R.id.back_btn);
		backButton.setOnClickListener(backClickListener);
		bottomBtnLayout2=findViewById(R.id.bottom_btn_area2);
		bottomBtnLayout2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				performAction();
			}
		});
		showRecord();
	}

	/**
	 * Asks whether to save the card as a contact; the theme depends on the API level. The dialog
	 * cannot be cancelled, so it only closes through its buttons: save calls saveToContacts,
	 * cancel dismisses through the saveDialog field.
	 */
	private void showSaveDialog() {
		AlertDialog.Builder builder;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
			} else{
				builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
			}
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setCancelable(false);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(getString(R.string.history_detail_save_address));
		builder.setPositiveButton(getString(R.string.history_detail_save), saveClickListener);
		builder.setNegativeButton(getString(R.string.history_detail_cancel), cancelClickListener);
		saveDialog = builder.create();
		saveDialog.setTitle(getString(R.string.history_detail_address_save));
		saveDialog.show();
	}

	/**
	 * Runs the follow-up action for the shown record, repeating showRecord's routing: exact key
	 * matches for codeType -1, marker searches for raw text. Cards open the save dialog, and mail,
	 * location, phone and SMS records start the matching system activity with values taken again
	 * from historyParts or the raw text. Message records, and raw URLs without a serial, have no
	 * action.
	 */
	private void performAction() {
		if(codeType==-1) {
			if(historyContents.equals("vcard")) {
				showSaveDialog();
			} else if(historyContents.equals("email")) {
				try {
					Uri uri=Uri.parse("mailto:"+historyParts[0]);
					Intent intent=new Intent(Intent.ACTION_SENDTO, uri);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(this, getString(R.string.txt_no_mail), Toast.LENGTH_SHORT).show();
				}
			} else if(historyContents.equals("gps")) {
				Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q="+historyParts[0]+","+historyParts[1]));
				startActivity(intent);
			} else if(historyContents.equals("tel")) {
				Intent intent=new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+historyParts[0]));
				startActivity(intent);
			} else if(historyContents.equals("sms")) {
				Uri uri=Uri.parse("smsto:"+historyParts[0]);
				Intent intent=new Intent(Intent.ACTION_SENDTO, uri);
				intent.putExtra("sms_body", historyParts[1]);
				startActivity(intent);
			} else if(historyContents.equals("iqr")) {
				// Status "0" (genuine) gets no report page; statuses 1 to 3 reach here, though the
				// button is hidden for 3.
				if(historyParts[0].equals("1")||historyParts[0].equals("2")||historyParts[0].equals("3")) {
					String lang=DeviceHelper.getInstance(this).getLanguageCode();
					// The device's Chinese code "cn" is turned into the "ch" suffix used in the
					// report page names.
					if(lang.equals("cn")) {
						lang="ch";
					}
					ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
					boolean isMobileAvailable = false;
					boolean isWifiAvailable = false;
					// getActiveNetworkInfo returns null when there is no default network, so
					// getType throws and the catch counts that as offline; any type other than
					// mobile or Wi-Fi also counts as offline.
					NetworkInfo netInfo = cm.getActiveNetworkInfo();
					try{
						if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE){
							isMobileAvailable = true;
						}else{
							isMobileAvailable = false;
						}
					}catch(Exception e){
						isMobileAvailable = false;
					}

					try{
						if (netInfo.getType() == ConnectivityManager.TYPE_WIFI){
							isWifiAvailable = true;
						}else{
							isWifiAvailable = false;
						}
					}catch(Exception e){
						isWifiAvailable = false;
					}

					if (!isMobileAvailable && !isWifiAvailable){
						AlertDialog.Builder builder;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
								builder = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
							} else{
								builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
							}
						} else {
							builder = new AlertDialog.Builder(this);
						}
						builder.setCancelable(false);
						builder.setIcon(android.R.drawable.ic_dialog_alert);
						builder.setMessage(R.string.please_chek_network);
						builder.setTitle(R.string.network_connect_check);
						builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// With no connection, confirming the notice closes this screen as
								// well as the dialog.
								finish();
							}
						});
						this.saveDialog = builder.create();
						this.saveDialog.show();
					} else {
						// Chinese, Korean and Japanese have their own report pages, and every
						// other language gets the English one.
						if (lang.equals("ch")||lang.equals("ko")||lang.equals("jp")) {
							openAdPage("http://www.verify-service.example/info/inquiry/tag_report_" + lang + ".jsp");
						} else {
							openAdPage("http://www.verify-service.example/info/inquiry/tag_report_en.jsp");
						}
					}
				}
			}
		} else {
			if(historyContents.contains("Rurl")) {
				if(historyContents.contains("srno=")) {
					String serialNo = null;
					// Same serial extraction as showIqr; the serial itself is passed as the page's
					// "url" extra and also written into contents row 1.
					String[] split1 = historyContents.split("srno=");
					split1 = split1[1].split(";code");
					serialNo = split1[0];
					contentsText1.setText(serialNo);
					openAdPage(serialNo);
				}
			} else if(historyContents.contains("Rcard")) {
				showSaveDialog();
			} else if(historyContents.contains("Remail")) {
				try {
					// Same chained splits as showEmail, repeated here because the address is not
					// kept in a field.
					String[] split1 = historyContents.split(";code:");
					split1 = split1[0].split("Remail:");
					split1 = split1[1].split("M:");
					Uri uri = Uri.parse("mailto:" + split1[1]);
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(this, getString(R.string.txt_no_mail), Toast.LENGTH_SHORT).show();
				}
			} else if(historyContents.contains("Rgps")) {
				String[] split1 = historyContents.split("code:");
				split1 = split1[0].split("Rgps:");
				split1 = split1[1].split(",");
				// Opens a maps search for the two comma-separated values, parsed as in showGps.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q=" + split1[0] + "," + split1[1]));
				startActivity(intent);
			} else if(historyContents.contains("Rtel")) {
				String[] split1 = historyContents.split(";code:");
				split1 = split1[0].split("T:");
				String tele = split1[1];
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tele));
				startActivity(intent);
			} else if(historyContents.contains("Rsms")) {
				// Same splits as showSms; the body goes in the "sms_body" extra read by SMS apps.
				String[] split1 = historyContents.split("code:");
				split1 = split1[0].split("Rsms:");
				split1 = split1[1].split(";");
				String phone = split1[0];
				String message = split1[1];
				Uri uri = Uri.parse("smsto:" + phone);
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				intent.putExtra("sms_body", message);
				startActivity(intent);
			} else if(historyContents.contains("NVcard")) {
				showSaveDialog();
			}
		}
	}

	/**
	 * Opens the in-app web page activity with the given address and a "check_landing" flag set to
	 * "yes".
	 */
	private void openAdPage(String url) {
		Intent intent=new Intent(this, AdvertisePageActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("check_landing", "yes");
		startActivity(intent);
	}

	/**
	 * Both the on-screen back button and the hardware back key end up here, so back always closes
	 * this screen.
	 */
	private void goBack() {
		finish();
	}

	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * setContentView must come before initViews, and every extra must be read before it, because
	 * initViews ends by rendering the record. The four language flags start at 0 so a card without
	 * them shows nothing as available.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_detail_activity1);
		Intent intent = getIntent();
		hasEnglish=0;
		hasKorean=0;
		hasChinese=0;
		hasJapanese=0;
		// Both fields come from the same "g_image" extra: one decoded for display, one kept as
		// bytes for the contact photo.
		image=Utils.decodeBytes(intent.getByteArrayExtra("g_image"));
		imageBytes=intent.getByteArrayExtra("g_image");
		uniqueTime=intent.getStringExtra("g_uniqtime");
		rawContents=intent.getStringExtra("g_contents");
		codeType=intent.getIntExtra("g_codetype", -1);
		initViews();
		// The analytics screen view is sent on a separate thread so onCreate is not held up by it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				sendScreenView();
			}
		}).start();
	}

	@Override
	protected void onDestroy() {
		// Dropping the bitmap and its view lets them be garbage-collected once the activity is
		// gone.
		image=null;
		photoImage=null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here, so onBackPressed is not reached from the key itself;
		// other keys get the default handling.
		if(keyCode== KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs on the worker thread started in onCreate: it fetches the shared tracker, sets this
	 * screen's name and sends one screen-view hit.
	 */
	void sendScreenView() {
		tracker=AnalyticsManager.getInstance(this).getTracker();
		tracker.setScreenName(AnalyticsManager.historyDetailScreen);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
