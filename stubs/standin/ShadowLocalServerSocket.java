/**
 * Stand-in for Android's local server sockets, which Robolectric can't create ("socket not
 * created"): a shadow of android.net.LocalServerSocket over a Java Unix-domain server socket, bound
 * to the file that ShadowLocalSocket connects to for the same name.
 */
package standin;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {

	ServerSocketChannel channel;
	Path path;

	@Implementation
	protected void __constructor__(String name) throws IOException {
		path = ShadowLocalSocket.pathOf(name);
		Files.deleteIfExists(path);
		channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
		channel.bind(UnixDomainSocketAddress.of(path));
	}

	@Implementation
	protected LocalSocket accept() throws IOException {
		LocalSocket socket = new LocalSocket();
		((ShadowLocalSocket) Shadow.extract(socket)).channel = channel.accept();
		return socket;
	}

	@Implementation
	protected void close() throws IOException {
		channel.close();
		Files.deleteIfExists(path);
	}
}
