/*
 * Builds and reads frames on the gateway TCP link: the command is AES-encrypted into a JSON
 * envelope with app_id, encrypt and msg, and the envelope's length follows the fixed head as
 * zero-padded hex.
 */
package at.smarthome.atshared.control;

import at.smarthome.AT_Aes;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * 网关TCP消息的帧: "smartProtocol" + 消息体长度(十六进制, dataLength位) + 消息体
 */
public class DataHead {

	public static final String HEAD = "smartProtocol";

	public static String recvMsgAddHeadByCommand(String appId, String command, String encrypt, String key,
			int dataLength) {
		String msg = AT_Aes.setEncodeByKey(command, key);
		if (msg == null) {
			return null;
		}
		try {
			JSONObject body = new JSONObject();
			body.put("app_id", appId);
			body.put("encrypt", encrypt);
			body.put("msg", msg);
			String text = body.toString();
			// Example with dataLength 4: a 26-character envelope gives hex 1a, padded to 001a, so
			// the frame is smartProtocol001a followed by the envelope; the loop only pads and
			// never shortens.
			StringBuilder length = new StringBuilder(Integer.toHexString(text.length()));
			while (length.length() < dataLength) {
				length.insert(0, '0');
			}
			return HEAD + length + text;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean isHexNumeric(String str) {
		return str != null && str.matches("[0-9a-fA-F]+");
	}

	/** 从流中读出一帧的消息体 */
	public static String readFrame(DataInputStream in, int dataLength) throws IOException {
		// Reads the 13 head bytes plus dataLength length digits; readFully throws EOFException if
		// the stream ends first, and that ends the GatewayCommtion read loop.
		byte[] head = new byte[HEAD.length() + dataLength];
		in.readFully(head);
		String text = new String(head, StandardCharsets.UTF_8);
		String length = text.substring(HEAD.length());
		if (!text.startsWith(HEAD) || !isHexNumeric(length)) {
			throw new IOException("bad frame head");
		}
		byte[] body = new byte[Integer.parseInt(length, 16)];
		in.readFully(body);
		return new String(body, StandardCharsets.UTF_8);
	}
}
