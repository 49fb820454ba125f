/*
 * Binder plumbing for the five calls the app makes on a plugin. Each Proxy method writes the
 * interface token and its arguments, makes a blocking transaction, reads the exception slot and
 * then any result. Stub.onTransact mirrors this: it checks the token, reads the arguments in the
 * same order, calls the implementation and writes the no-exception marker before the result.
 * registerCallback carries a callback binder so the plugin can answer through IPluginCallback.
 */
package plugin.remote.service.api;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The service a plugin exports to the app.
 */
public interface IPluginService extends IInterface {

	void registerCallback(IPluginCallback cb) throws RemoteException;

	int getVersion() throws RemoteException;

	void send(int what, String arg) throws RemoteException;

	String get(int id) throws RemoteException;

	Bitmap getBitmap(int id) throws RemoteException;

	abstract class Stub extends Binder implements IPluginService {
		private static final String DESCRIPTOR = "plugin.remote.service.api.IPluginService";
		/**
		 * Codes run on consecutively from FIRST_CALL_TRANSACTION, and proxy and stub both switch
		 * on these constants, so both ends must be built with the same numbering.
		 */
		static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_send = IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_get = IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_getBitmap = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IPluginService asInterface(IBinder obj) {
			if (obj == null) return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IPluginService) return (IPluginService) iin;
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
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				// The received binder is wrapped as a callback: a null binder gives null, a
				// same-process binder gives its own object, and any other gives a Proxy.
				registerCallback(IPluginCallback.Stub.asInterface(data.readStrongBinder()));
				// The no-exception marker goes before any result because each Proxy method calls
				// readException before it reads the value.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getVersion: {
				data.enforceInterface(DESCRIPTOR);
				int result = getVersion();
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_send: {
				data.enforceInterface(DESCRIPTOR);
				int what = data.readInt();
				String arg = data.readString();
				send(what, arg);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_get: {
				data.enforceInterface(DESCRIPTOR);
				String result = get(data.readInt());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			case TRANSACTION_getBitmap: {
				data.enforceInterface(DESCRIPTOR);
				Bitmap result = getBitmap(data.readInt());
				reply.writeNoException();
				// A 1 or 0 flag comes first so that a null bitmap can cross the binder; the proxy
				// reads this flag before it decides to rebuild a Bitmap.
				if (result != null) {
					reply.writeInt(1);
					result.writeToParcel(reply, 0);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IPluginService {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public void registerCallback(IPluginCallback cb) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeStrongBinder(cb != null ? cb.asBinder() : null);
					remote.transact(TRANSACTION_registerCallback, data, reply, 0);
					reply.readException();
				} finally {
					// Both parcels are recycled in finally, so they return to the pool even when
					// transact or readException throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getVersion() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TRANSACTION_getVersion, data, reply, 0);
					reply.readException();
					// The int is read only after readException, in the order onTransact writes
					// them.
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void send(int what, String arg) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(what);
					data.writeString(arg);
					remote.transact(TRANSACTION_send, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String get(int id) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(id);
					remote.transact(TRANSACTION_get, data, reply, 0);
					reply.readException();
					// A null string written by the service reads back as null.
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public Bitmap getBitmap(int id) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(id);
					remote.transact(TRANSACTION_getBitmap, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(reply) : null;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
