package fr.seldavia.ynp.androidlib.net;

import fr.seldavia.ynp.androidlib.YNPException;
import fr.seldavia.ynp.androidlib.net.exposed.YNPRequestException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A form POST to the YNP server, signed with the shared secret. The answer is a JSON object: on
 * success the request reads it, otherwise its "error" object becomes a YNPException.
 */
public abstract class YNPSendRequest {

	/**
	 * Fields that every request sends.
	 */
	public interface SendRequestParameterProvider {
		String getApplicationName();

		String getApplicationRelease();

		String getPhoneID();

		String getPlatform();

		String getLibVersion();
	}

	private final String url;
	private final String apiKey;
	private final String sharedSecret;
	private final SendRequestParameterProvider parameters;

	protected YNPSendRequest(String baseUrl, String path, String apiKey, String sharedSecret,
			SendRequestParameterProvider parameters) {
		this.url = baseUrl + path;
		this.apiKey = apiKey;
		this.sharedSecret = sharedSecret;
		this.parameters = parameters;
	}

	/**
	 * Adds the fields of this kind of request to the body.
	 */
	protected abstract void addParameters(StringBuilder body) throws UnsupportedEncodingException;

	/**
	 * Reads the answer of a successful request.
	 */
	protected void onAnswer(JSONObject answer) throws JSONException {
	}

	/**
	 * Appends name=value to a form body; a null value is left out.
	 */
	protected static void add(StringBuilder body, String name, String value) throws UnsupportedEncodingException {
		if (value == null)
			return;
		if (body.length() > 0)
			body.append('&');
		body.append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
	}

	public void execute() throws YNPRequestException {
		try {
			StringBuilder lc_body = new StringBuilder();
			add(lc_body, "apiKey", apiKey);
			add(lc_body, "platform", parameters.getPlatform());
			add(lc_body, "applicationName", parameters.getApplicationName());
			add(lc_body, "applicationRelease", parameters.getApplicationRelease());
			add(lc_body, "libVersion", parameters.getLibVersion());
			add(lc_body, "phoneID", parameters.getPhoneID());
			addParameters(lc_body);
			byte[] lc_bytes = lc_body.toString().getBytes("UTF-8");

			HttpURLConnection lc_connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				lc_connection.setDoOutput(true);
				lc_connection.setRequestMethod("POST");
				lc_connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				lc_connection.setRequestProperty("X-YNP-Signature", sign(lc_bytes));
				OutputStream lc_out = lc_connection.getOutputStream();
				lc_out.write(lc_bytes);
				lc_out.close();

				boolean lc_success = lc_connection.getResponseCode() / 100 == 2;
				JSONObject lc_answer = new JSONObject(read(lc_success ? lc_connection.getInputStream()
						: lc_connection.getErrorStream()));
				if (!lc_success) {
					JSONObject lc_error = lc_answer.getJSONObject("error");
					throw new YNPException(lc_error.getString("type"), lc_error.getInt("code"),
							lc_error.getString("message"));
				}
				onAnswer(lc_answer);
			}
			finally {
				lc_connection.disconnect();
			}
		}
		catch (IOException | JSONException | GeneralSecurityException | YNPException e) {
			throw new YNPRequestException(e);
		}
	}

	/**
	 * @return the lowercase hex HMAC-SHA1 of the body, keyed with the shared secret.
	 */
	private String sign(byte[] body) throws GeneralSecurityException, UnsupportedEncodingException {
		Mac lc_mac = Mac.getInstance("HmacSHA1");
		lc_mac.init(new SecretKeySpec(sharedSecret.getBytes("UTF-8"), "HmacSHA1"));
		StringBuilder lc_hex = new StringBuilder();
		for (byte b : lc_mac.doFinal(body)) {
			lc_hex.append(String.format("%02x", b));
		}
		return lc_hex.toString();
	}

	/**
	 * @return the stream's text; "" when the answer has no body.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream lc_bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] lc_buffer = new byte[4096];
			for (int n; (n = in.read(lc_buffer)) > 0;) {
				lc_bytes.write(lc_buffer, 0, n);
			}
			in.close();
		}
		return lc_bytes.toString("UTF-8");
	}
}
