/**
 * Stand-in for Android's local sockets, which Robolectric can't create: a shadow of
 * android.net.LocalSocket over Java's Unix-domain sockets, one file per name under java.io.tmpdir.
 */
package standin;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

	SocketChannel channel;

	static Path pathOf(String name) {
		return Paths.get(System.getProperty("java.io.tmpdir"), name);
	}

	@Implementation
	protected void __constructor__() {
	}

	@Implementation
	protected void connect(LocalSocketAddress endpoint) throws IOException {
		// Ignores the address's namespace, using a java.io.tmpdir file, whereas Android resolves
		// the name in that namespace (abstract by default).
		channel = SocketChannel.open(UnixDomainSocketAddress.of(pathOf(endpoint.getName())));
	}

	@Implementation
	protected InputStream getInputStream() {
		return Channels.newInputStream(channel);
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return Channels.newOutputStream(channel);
	}

	@Implementation
	protected void close() throws IOException {
		if (channel != null) {
			channel.close();
		}
	}
}
