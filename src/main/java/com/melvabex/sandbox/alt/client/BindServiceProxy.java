/*
 * Binder interface with two calls that return values: a ComponentName and an IBinder. Stub decodes
 * incoming transactions and calls the local implementation, while Proxy2 encodes outgoing calls
 * for a remote binder. Both sides must agree on DESCRIPTOR and the transaction codes. A
 * ComponentName travels behind an int presence flag, and an IBinder travels as a strong binder.
 */
package com.melvabex.sandbox.alt.client;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface BindServiceProxy extends IInterface {

    //描述内容: com.melvabex.sandbox.alt.client.IBindServiceProxy
	ComponentName getPid() throws RemoteException;
	IBinder killAll() throws RemoteException;
	
	public abstract static class Stub extends Binder implements BindServiceProxy 	{
		public Stub()		{
			this.attachInterface(this, DESCRIPTOR);
		}
		
		/**
		 * Returns the local object when the binder lives in this process, avoiding parceling;
		 * otherwise it wraps the binder in Proxy2.
		 */
		public static BindServiceProxy asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)) && (iin instanceof BindServiceProxy)) {
				return (BindServiceProxy) iin;
			}
			return new Proxy2(obj);
		}
		
		@Override
		public IBinder asBinder() {
			return this;
		}
		
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers interface queries with the descriptor.
			case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return (true);
					}
			case TRANSACTION_getPid: {
				data.enforceInterface(DESCRIPTOR);
				ComponentName _result = this.getPid();
				reply.writeNoException();
				// The 1 or 0 flag lets a null ComponentName cross the boundary; Proxy2 reads the
				// flag before creating the object.
				if ((_result != null)) {
					reply.writeInt(1);
					_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
					}
			case TRANSACTION_killAll: {
					data.enforceInterface(DESCRIPTOR);
					IBinder _result = this.killAll();
					reply.writeNoException();
					reply.writeStrongBinder(_result);
					return true;
					}
			}
			
			// Codes other than the ones above fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
		
		
		
		private static class Proxy2 implements BindServiceProxy {
			 Proxy2(IBinder remote) {
				mRemote = remote;
			 }
			 
			 private IBinder mRemote;
			 
			 @Override
			public IBinder asBinder() {
				return mRemote;
			}
			
			 @Override
			public ComponentName getPid() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				ComponentName _result = null;
				try {
						data.writeInterfaceToken(DESCRIPTOR);
						mRemote.transact(Stub.TRANSACTION_getPid, data, reply, 0);
						// Rethrows any exception the remote side wrote before the payload is read.
						reply.readException();
						if ((0 != reply.readInt())) {
							_result = ComponentName.CREATOR.createFromParcel(reply);
						}
				}finally {
					// Both parcels are recycled even when transact or readException throws.
					reply.recycle();
					data.recycle();
				}
				return _result;
			}
			
			 @Override
			public IBinder killAll() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				IBinder _result = null;
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_killAll, data, reply, 0);
					reply.readException();
					_result = reply.readStrongBinder();
				} finally {
					reply.recycle();
					data.recycle();
					}
				return _result;
				}
			}
		}
	// Constants
	
	public static final java.lang.String DESCRIPTOR = "com.melvabex.sandbox.c.client.IBindServiceProxy";
	
	/**
	 * Transaction codes are offsets from FIRST_CALL_TRANSACTION; Stub and Proxy2 must use the same
	 * numbering.
	 */
	static final int TRANSACTION_getPid = (IBinder.FIRST_CALL_TRANSACTION + 0);
	static final int TRANSACTION_killAll = (IBinder.FIRST_CALL_TRANSACTION + 1);
}
