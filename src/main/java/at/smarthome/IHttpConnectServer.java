package at.smarthome;

import org.json.JSONObject;

/**
 * 通过http连接服务器的接口
 */
public interface IHttpConnectServer {
	/**
	 * 连接服务器成功
	 */
	void connectSuccess();


	/**
	 * 认证回调
	 */
	void sendResultBackCall(int mCallSureResult);

	/**
	 * 服务器返回结果
	 */
	void serverResult(JSONObject jsonObject);

	/**
	 * 有人登录返回结果
	 */
	void someone_login();

	/**
	 * 连接服务器错误
	 */
	void disconnectError();


}
