/*
 * Sends HTTP requests and connectivity checks, posting the outcomes to an Android Handler. Each
 * request method opens its own HttpURLConnection and applies the configured connect timeout. When
 * given data, it writes a POST body of fixed length. Only an HTTP 200 response counts as success,
 * and the connection is disconnected in a finally block. Exceptions are printed rather than
 * thrown, so callers only ever see false or an empty string. The two async checks run on new
 * threads and deliver Messages with what = 2 to the handler.
 */
package app.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.util.DeviceConfig;
import app.util.Logger;

import com.milenex.hurom.result.ResultWebChromActivity;
import com.milenex.hurom.scan.ScanActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * http connection manager.
 */
public class HttpConnector {

	Context context;
	/**
	 * Null when built with the one-argument constructor; checkAndSendReport then sends nothing,
	 * while checkConnectivityAsync needs it set.
	 */
	Handler handler;


	public HttpConnector(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
	}

	public HttpConnector(Context context){
		this.context = context;
		this.handler = null;
	}

	/**
	 * URL request by HttpURLConnection with POST method.
	 */
	private boolean postRequest(final String url, final String postData){
		// Stays false unless a 200 response arrives; any exception along the way leaves it false.
		boolean state = false;
		// Each request keeps its own connection, so requests on other threads can't disconnect or
		// replace it.
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if(connection != null){
				try {
					connection.setConnectTimeout(DeviceConfig.timeoutMillis);
					// With null postData no body is written and the request method stays at the
					// HttpURLConnection default, GET.
					if (postData!=null) {
						connection.setDoOutput(true);
						connection.setRequestMethod("POST");
						// The length counts bytes in the platform default charset, the same
						// charset the PrintWriter writes with, so "a=é" under UTF-8 declares 4
						// bytes, not 3.
						connection.setFixedLengthStreamingMode(postData.getBytes().length);
						//send post data
						PrintWriter out = new PrintWriter(connection.getOutputStream(), true);
						out.print(postData);
						out.close();
					}
					// getResponseCode sends the request if needed; any other status, such as 204
					// or 302, returns false.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK){
						state = true;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e){
					e.printStackTrace();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		} finally{
			if(connection != null){
				connection.disconnect();
			}
		}
		return state;
	}

	public boolean isReachable(String url){
		boolean ret = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if(connection != null){
				try {
					connection.setConnectTimeout(DeviceConfig.timeoutMillis);
					// No body and no method set, so this is a plain GET; only 200 means reachable.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						ret = true;
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e){
					e.printStackTrace();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		} finally{
			if(connection != null){
				connection.disconnect();
			}
		}
		return ret;
	}
	/**
	 * check connectivity in new thread.
	 */
	public void checkConnectivityAsync() {

		new Thread(new Runnable() {
			@Override
			public void run() {
				if(isReachable("http://www.scanservice.example/check_connectivity.html")){
					Message msg = new Message();
					msg.what = 2;
					//send check connectivity message and send report message.
					msg.obj = "2" + "&&" + "http://www.scanservice.example/report_start.rep";
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(3);
				}
			}
		}).start();
	}

	/**
	 * check connectivity in new thread.
	 */
	public void checkAndSendReport(final String report) {

		new Thread(new Runnable() {
			// 1 when the check page answers 200, 0 otherwise; the report is forwarded in both
			// cases so the receiver can choose.
			int status = 0;
			@Override
			public void run() {
				// The base URL comes from the static ScanActivity.resultFirstKey at the moment the
				// thread runs.
				if(isReachable(ScanActivity.resultFirstKey+"/check_connectivity.html")){
					status = 1;
				} else {
					status = 0;
				}

				//return real connectivity response.
				if (context instanceof ResultWebChromActivity){
					if(handler!=null) {
						Message msg = new Message();
						msg.what = 2;
						msg.arg1 = status;
						msg.obj = report;
						handler.sendMessage(msg);
					}
				}

			}
		}).start();
	}


	/**
	 * URL request by HttpURLConnection with POST method.
	 * Returns the response body, or an empty string on failure.
	 * */
	public String postForResponse(final String url, final String postData){
		String message = "";
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			if(connection != null){
				try {
					connection.setConnectTimeout(DeviceConfig.timeoutMillis);
					if (postData!=null) {
						connection.setDoOutput(true);
						connection.setRequestMethod("POST");
						connection.setFixedLengthStreamingMode(postData.getBytes().length);
						//send post data
						PrintWriter out = new PrintWriter(connection.getOutputStream(), true);
						out.print(postData);
						out.close();
					}
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK){
						BufferedReader r = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						StringBuilder total = new StringBuilder();
						// readLine drops line endings and each line gets '\n' back, so a body "ok"
						// returns "ok\n".
						for (String line; (line = r.readLine()) != null; ) {
							total.append(line).append('\n');
						}
						r.close();

						// On a non-200 status or any exception the empty initial message is
						// returned.
						message = total.toString();
					}
				} catch (IOException e) {
					e.printStackTrace();
					Logger.log("string"+"_POST_IOEXCEPTION1");
				} catch (Exception e){
					e.printStackTrace();
					Logger.log("string"+"_POST_EXCEPTION1");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			Logger.log("POST_IOEXCEPTION2");
		} catch (Exception e){
			e.printStackTrace();
			Logger.log("POST_EXCEPTION2");
		} finally{
			if(connection != null){
				connection.disconnect();
			}
		}
		return message;
	}

	/**
	 * Fire-and-forget: the thread drops postRequest's boolean, so failures are not reported.
	 */
	public void postInBackground(final String url, final String postData){
		new Thread( new Runnable() {
			public void run() {
				postRequest(url, postData);
			}
		}).start();
	}

}
