/*
 * Unlike an AIDL-generated Stub, this Stub has no onTransact, so it serves only in-process callers
 * that reach it through queryLocalInterface.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the interface of Google Play's in-app billing service, version 3, which apps build
 * from Google's IInAppBillingService.aidl (no registry serves it). Only the calls BillingManager
 * makes are here, with the transaction codes and parcel layout of that AIDL interface, so a Proxy
 * talks to the real service and a local Stub (the host's stand-in) is called directly.
 */
public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService
	{
		static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj)
		{
			if (obj == null)
				return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof IInAppBillingService ? (IInAppBillingService) local : new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}
	}

	class Proxy implements IInAppBillingService
	{
		IBinder mRemote;

		Proxy(IBinder remote)
		{
			mRemote = remote;
		}

		@Override
		public IBinder asBinder()
		{
			return mRemote;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException
		{
			Parcel data = request(apiVersion, packageName, type);
			Parcel reply = Parcel.obtain();
			try {
				mRemote.transact(Binder.FIRST_CALL_TRANSACTION, data, reply, 0);
				reply.readException();
				return reply.readInt();
			} finally {
				reply.recycle();
				data.recycle();
			}
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException
		{
			Parcel data = request(apiVersion, packageName, type);
			// An AIDL-generated Proxy writes 0 for a null bundle; this one always writes 1 and
			// throws on a null skusBundle.
			data.writeInt(1);
			skusBundle.writeToParcel(data, 0);
			return bundleCall(Binder.FIRST_CALL_TRANSACTION + 1, data);
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException
		{
			Parcel data = request(apiVersion, packageName, sku);
			data.writeString(type);
			data.writeString(developerPayload);
			return bundleCall(Binder.FIRST_CALL_TRANSACTION + 2, data);
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException
		{
			Parcel data = request(apiVersion, packageName, type);
			data.writeString(continuationToken);
			return bundleCall(Binder.FIRST_CALL_TRANSACTION + 3, data);
		}

		private static Parcel request(int apiVersion, String packageName, String third)
		{
			Parcel data = Parcel.obtain();
			data.writeInterfaceToken(Stub.DESCRIPTOR);
			data.writeInt(apiVersion);
			data.writeString(packageName);
			data.writeString(third);
			return data;
		}

		private Bundle bundleCall(int code, Parcel data) throws RemoteException
		{
			Parcel reply = Parcel.obtain();
			try {
				mRemote.transact(code, data, reply, 0);
				reply.readException();
				return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
			} finally {
				reply.recycle();
				data.recycle();
			}
		}
	}
}
