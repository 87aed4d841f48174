/*
 * Binder interface for delivering an int result code and an optional Bundle. ResultReceiverStub is
 * the receiving side: it registers itself under a fixed descriptor, decodes incoming transactions
 * in onTransact and calls onReceiveResult. asInterface turns a binder read from a parcel back into
 * this interface, as either the stub itself or a proxy.
 */
package app.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ResultReceiverInterface extends IInterface {
    void onReceiveResult(int resultCode, Bundle resultData);

    abstract class ParcelHelper {
        /**
         * A nonzero int flag means a parcelable follows, which is read with the creator; a zero
         * flag gives null.
         */
        private static Object readNullable(Parcel parcel, Parcelable.Creator creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }

    abstract class ResultReceiverStub extends Binder implements ResultReceiverInterface {
        private static class ResultReceiverProxy implements ResultReceiverInterface {
            private IBinder remote;

            ResultReceiverProxy(IBinder binder) {
                remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            // Remote calls through the proxy are not supported.
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                throw new AbstractMethodError();
            }
        }

        public ResultReceiverStub() {
            // Registering under the descriptor lets queryLocalInterface in asInterface return this
            // object when the binder stays in the same process.
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        public static ResultReceiverInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // A same-process binder returns the stub itself, so calls skip marshalling; any other
            // binder is wrapped in a proxy.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("android.support.v4.os.IResultReceiver");
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ResultReceiverInterface)) {
                return new ResultReceiverProxy(iBinder);
            }
            return (ResultReceiverInterface) queryLocalInterface;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes from 1 to 16777215 must begin with the interface token. The descriptor
            // query lies outside that range and is answered without the check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("android.support.v4.os.IResultReceiver");
            }
            switch (code) {
                // Interface descriptor query.
                case 1598968902:
                    reply.writeString("android.support.v4.os.IResultReceiver");
                    return true;
                case 1:
                    // Code 1 carries the result code followed by a flagged, possibly null Bundle,
                    // which is the layout readNullable expects.
                    onReceiveResult(data.readInt(), (Bundle) ParcelHelper.readNullable(data, Bundle.CREATOR));
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
