package lannotia.exec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class NetworkAccessor {

	/**
	 * This cache is shared by all callers and matched on exact external form. It keeps growing
	 * until releaseURL clears it.
	 */
	private static List<URL> urlList = new ArrayList<URL>();

	//getURL:保持しているURLを返します．なければ作成して登録します．
	private static URL getURL(String url) throws MalformedURLException {
		for(URL urls : urlList){
			if(urls.toExternalForm().equals(url)) return urls;
		}
		URL result = new URL(url);
		urlList.add(result);
		return result;
	}
	/**
	 * このメソッドは複数行が戻ってくるネットワーク通信のためのメソッドです<p>
	 * @param url 接続先のURLです．
	 * @param args 送信するパラメータ文字列です．
	 * @param method リクエストメソッドです．使えないメソッドのときはGETを使います．
	 * @return 応答を行ごとに分けた配列です．
	 * @throws IOException 通信エラーのときに投げられます．
	 */
	public static String[] serverConnectionLine(String url, String args, String method) throws IOException{
		URL server = getURL(url);
		HttpURLConnection connection = (HttpURLConnection)server.openConnection();
		BufferedWriter out = null;
		BufferedReader in = null;
		StringBuffer fbuffer = new StringBuffer();
		String[] flist = null;
		try{
			// An unknown method name makes setRequestMethod throw ProtocolException, and GET is
			// used instead.
			connection.setRequestMethod(method.toUpperCase());
		}catch(ProtocolException e){
			connection.setRequestMethod("GET");
		}
		// A body would turn a GET into a POST, so a GET carries args in its query string and
		// every other method writes them as the request body.
		if (connection.getRequestMethod().equals("GET")) {
			connection = (HttpURLConnection)new URL(url + "?" + args).openConnection();
		} else {
			connection.setDoOutput(true);
		}
		connection.connect();
		// Getとの違いはこのストリームへの書き込み
		try {
			// Without a charset argument, OutputStreamWriter encodes args in the platform default
			// charset.
			if (connection.getDoOutput()) {
				out = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream()));
				out.write(args);
			}
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		try {
			// 実行結果の取得は、接続先が出力したストリーム
			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String buffer = "";
			while ((buffer = in.readLine()) != null) {
				fbuffer.append(buffer+"\n");
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}

		// Every line was given a trailing newline, and split drops trailing empty strings. For
		// example, "a\n\nb\n" gives {"a","","b"}, and an empty response gives {""}.
		flist = fbuffer.toString().split("\n");
		return flist;
	}
	//releaseURL:保持しているURLを解放します．
	public static void releaseURL(){
		urlList.clear();
	}


}
