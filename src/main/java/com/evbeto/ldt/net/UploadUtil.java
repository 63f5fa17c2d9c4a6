/*
 * Uploads one file plus text fields as multipart/form-data, starting a new thread for each
 * uploadFile call. The body is a head block of field parts and the file part header, then the raw
 * file bytes, then a closing boundary, with the streamed length fixed to their sum. The single
 * listener is shared by every caller of getInstance. On the upload thread it receives initUpload,
 * progress after each chunk, and one onUploadDone.
 */
package com.evbeto.ldt.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 在子线程中以multipart/form-data上传文件及参数，并把进度和结果报告给监听器。
 */
public class UploadUtil
{
	private static UploadUtil uploadUtil;
	/**
	 * Used without null checks, so it must be set before uploadFile. Each upload reads this field,
	 * so setting it again redirects callbacks of uploads still running.
	 */
	private OnUploadProcessListener onUploadProcessListener;

	public interface OnUploadProcessListener
	{
		/** 上传结束：服务器响应码及回复内容（出错时为-1及错误信息） */
		void onUploadDone(int responseCode, String message);

		/** 已发送的文件字节数 */
		void onUploadProcess(int uploadSize);

		/** 文件总字节数 */
		void initUpload(int fileSize);
	}

	public static UploadUtil getInstance()
	{
		if (uploadUtil == null)
		{
			uploadUtil = new UploadUtil();
		}
		return uploadUtil;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener listener)
	{
		onUploadProcessListener = listener;
	}

	public void uploadFile(final File file, final String fileKey, final String url, final Map<String, String> params)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				toUploadFile(file, fileKey, url, params);
			}
		}).start();
	}

	private void toUploadFile(File file, String fileKey, String url, Map<String, String> params)
	{
		// A random UUID as boundary makes a clash with field values or file bytes practically
		// impossible.
		String boundary = UUID.randomUUID().toString();
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet())
		{
			sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
					.append(entry.getKey()).append("\"\r\n\r\n").append(entry.getValue()).append("\r\n");
		}
		sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(fileKey)
				.append("\"; filename=\"").append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		try
		{
			byte[] head = sb.toString().getBytes("UTF-8");
			byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes();
			// The length is read once, and the fixed length must equal the bytes actually written,
			// so the file must not change during the upload.
			int fileSize = (int) file.length();
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(head.length + fileSize + tail.length);// 边写边发，进度才是真实发送量
			onUploadProcessListener.initUpload(fileSize);
			OutputStream out = conn.getOutputStream();
			out.write(head);
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[1024];
			int len, sent = 0;
			while ((len = in.read(buf)) != -1)
			{
				out.write(buf, 0, len);
				sent += len;
				// Only file bytes are counted, so the final value equals the initUpload size; for
				// example, a 2500-byte file reports 1024, 2048, 2500.
				onUploadProcessListener.onUploadProcess(sent);
			}
			in.close();
			out.write(tail);
			out.close();
			int code = conn.getResponseCode();
			// Non-200 replies read the error stream, so the server's message still reaches
			// onUploadDone.
			onUploadProcessListener.onUploadDone(code, MyselfUtils.dealResponseResult(code == 200 ? conn.getInputStream() : conn.getErrorStream()));
		} catch (IOException e)
		{
			e.printStackTrace();
			onUploadProcessListener.onUploadDone(-1, "上传失败：" + e.getMessage());
		}
	}
}
