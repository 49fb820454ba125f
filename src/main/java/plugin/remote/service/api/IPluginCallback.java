/*
 * Binder plumbing for one-way messages. Proxy.onMessage writes the interface token, then what,
 * status and text, and sends them as a one-way transaction; Stub.onTransact checks the token,
 * reads the three values in the same order and calls the implementing onMessage.
 */
package plugin.remote.service.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Messages from a plugin service back to the app.
 */
public interface IPluginCallback extends IInterface {

	void onMessage(int what, int status, String text) throws RemoteException;

	abstract class Stub extends Binder implements IPluginCallback {
		private static final String DESCRIPTOR = "plugin.remote.service.api.IPluginCallback";
		/**
		 * Both sides must agree on this code, since the proxy sends it and onTransact switches on
		 * it.
		 */
		static final int TRANSACTION_onMessage = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IPluginCallback asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A callback in the same process is returned as itself, so its calls skip parcelling
			// entirely.
			if (iin instanceof IPluginCallback) return (IPluginCallback) iin;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onMessage:
				data.enforceInterface(DESCRIPTOR);
				int what = data.readInt();
				int status = data.readInt();
				String text = data.readString();
				onMessage(what, status, text);
				return true;
			}
			// Unknown codes fall back to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPluginCallback {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void onMessage(int what, int status, String text) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(what);
					data.writeInt(status);
					data.writeString(text);
					// With FLAG_ONEWAY and no reply parcel, the caller does not wait, and nothing
					// the receiver throws comes back to it.
					remote.transact(TRANSACTION_onMessage, data, null, IBinder.FLAG_ONEWAY);
				} finally {
					data.recycle();
				}
			}
		}
	}
}
