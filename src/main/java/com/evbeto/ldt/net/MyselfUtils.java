/*
 * Static helpers shared by the screens. A single ProgressDialog is kept in a static field:
 * progressInit replaces and shows it, and screens close it by sending message 1 to apphandler,
 * which runs on the main looper. Other helpers build and send URL-encoded POST forms, read
 * response streams as UTF-8, and hash strings. They also check connectivity, pick the location
 * mode kept in MainActivity.tempMode, and compute a latitude/longitude box around a point.
 */
package com.evbeto.ldt.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.location.LocationClientOption;
import com.evbeto.ldt.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

/**
 * 各界面共用的工具：表单请求、等待框、提示框、标题栏菜单、定位范围等。
 */
public class MyselfUtils
{
	public static ProgressDialog progressDialog;
	/**
	 * Replaced on each initMenu call, so it holds the menu of the screen that called it last.
	 */
	public static TitlePopup titlePopup;
	// 消息1关闭等待框，各界面收到服务器回复后发送
	public static Handler apphandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Other what values are ignored, and the isShowing check makes a repeated 1 harmless.
			if (msg.what == 1 && progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
		}
	};

	/** 在该界面显示等待框（先关掉上一个界面留下的） */
	public static void progressInit(Context context)
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在加载，请稍候...");
		progressDialog.show();
	}

	/** 标题栏用户名按钮的弹出菜单 */
	public static void initMenu(Activity activity)
	{
		titlePopup = new TitlePopup(activity);
	}

	public static AlertDialog.Builder tipAlert(Context context, String title, String message, boolean cancelable, String button)
	{
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setCancelable(cancelable).setPositiveButton(button, null);
	}

	public static String MD5(String s)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// Padding to 32 hex digits keeps leading zeros that BigInteger drops. A digest whose
			// first byte is below 16 would otherwise print one digit short.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static boolean checkNetworkState(Context context)
	{
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** GPS开启时用高精度定位，否则有网络定位时用低功耗定位 */
	public static void checkNetProvider(Context context)
	{
		List<String> providerList = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getProviders(true);
		if (providerList.contains(LocationManager.GPS_PROVIDER))
		{
			MainActivity.tempMode = LocationClientOption.LocationMode.Hight_Accuracy;
		} else if (providerList.contains(LocationManager.NETWORK_PROVIDER))
		{
			// If neither GPS nor network is enabled, tempMode keeps its previous value.
			MainActivity.tempMode = LocationClientOption.LocationMode.Battery_Saving;
		}
	}

	/** 以该点为中心、各方向延伸meters米的范围：{minlong, maxlong, minlat, maxlat} */
	public static double[] getRange(double longitude, double latitude, double meters)
	{
		// meters / 6371000 is used as an angle in radians and converted to degrees; 1000 m gives
		// about 0.00899 degrees of latitude.
		double dlat = Math.toDegrees(meters / 6371000);
		// Dividing by cos(latitude) widens the longitude span away from the equator; at 60
		// degrees, 0.00899 becomes about 0.018.
		double dlong = dlat / Math.cos(Math.toRadians(latitude));
		return new double[] { longitude - dlong, longitude + dlong, latitude - dlat, latitude + dlat };
	}

	public static boolean isInteger(String s)
	{
		// Accepts an optional leading minus and at least one digit: "-12" passes, while "+3",
		// "1.5" and "" do not.
		return s.matches("-?\\d+");
	}

	public static String getSdcardDir()
	{
		return Environment.getExternalStorageDirectory().getPath();
	}

	/** 表单内容 k=v&k2=v2，值按encode编码（null值为空，如定位未得到地址时） */
	public static StringBuffer getRequestData(Map<String, String> params, String encode)
	{
		StringBuffer sb = new StringBuffer();
		try
		{
			for (Map.Entry<String, String> entry : params.entrySet())
			{
				if (sb.length() > 0)
				{
					sb.append('&');
				}
				// For example, {name=a b, addr=null} becomes name=a+b&addr= with the pairs in the
				// map's iteration order.
				sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), encode));
			}
		} catch (UnsupportedEncodingException e)
		{
			throw new IllegalArgumentException(e);
		}
		return sb;
	}

	/** 以POST表单提交params，返回已发送请求的连接 */
	public static HttpURLConnection httpInit(Map<String, String> params, String path) throws IOException
	{
		// The URL-encoded body is plain ASCII, so the default charset used by getBytes does not
		// alter it.
		byte[] data = getRequestData(params, "UTF-8").toString().getBytes();
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(data);
		// Closing the stream completes the body. The caller then reads the response code or input
		// stream from the returned connection.
		out.close();
		return conn;
	}

	public static String dealResponseResult(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) != -1)
		{
			out.write(buf, 0, len);
		}
		// The stream is closed here, so callers must not read from it afterwards.
		in.close();
		return out.toString("UTF-8");
	}
}
