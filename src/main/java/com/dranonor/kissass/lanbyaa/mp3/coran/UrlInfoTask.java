package com.dranonor.kissass.lanbyaa.mp3.coran;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a live stream for its ICY headers and its first metadata block. The result's shoutcast
 * text lists what the station tells; its title is the stream's current title.
 */
public class UrlInfoTask extends InfoTask<String> {
	public UrlInfoTask(InfoLoadedListener listener) {
		super(listener);
	}

	@Override
	protected String[] doInBackground(String... url) {
		String[] info = new String[5];
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url[0]).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("Icy-MetaData", "1");

			StringBuilder text = new StringBuilder();
			line(text, "Name", connection.getHeaderField("icy-name"));
			line(text, "Genre", connection.getHeaderField("icy-genre"));
			line(text, "Description", connection.getHeaderField("icy-description"));
			String bitrate = connection.getHeaderField("icy-br");
			line(text, "Bit rate", bitrate == null ? null : bitrate + " kbps");
			line(text, "Website", connection.getHeaderField("icy-url"));

			String metaint = connection.getHeaderField("icy-metaint");
			if (metaint != null) {
				// The metadata block follows metaint bytes of audio; its first byte is its length / 16.
				DataInputStream in = new DataInputStream(connection.getInputStream());
				in.readFully(new byte[Integer.parseInt(metaint.trim())]);
				byte[] block = new byte[in.readUnsignedByte() * 16];
				in.readFully(block);
				Matcher m = Pattern.compile("StreamTitle='(.*?)';").matcher(new String(block, "UTF-8"));
				if (m.find() && m.group(1).length() > 0) {
					info[0] = m.group(1);
					line(text, "Now playing", info[0]);
				}
			}
			info[4] = text.toString().trim();
		} catch (Exception e) {
			// Unreachable or not a stream: nothing to tell
			info = new String[5];
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return info;
	}

	private static void line(StringBuilder text, String label, String value) {
		if (value != null && value.length() > 0)
			text.append(label).append(": ").append(value).append('\n');
	}
}
