/*
 * Parcelable wrapper around a binder that delivers results. Writing it to a parcel creates a local
 * MainThreadReceiver stub if there is none yet and sends that stub's binder. Reading it back wraps
 * the incoming binder through asInterface. Calls that reach the stub go to onReceiveResult, posted
 * through the handler when one is set, or else run on the calling thread.
 */
package app.result;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

public class ResultReceiver implements Parcelable {
    public static final Creator<ResultReceiver> CREATOR = new Creator() {
        @Override
        public ResultReceiver createFromParcel(Parcel source) {
            return new ResultReceiver(source);
        }

        @Override
        public ResultReceiver[] newArray(int size) {
            return new ResultReceiver[size];
        }
    };
    final boolean oneWay;
    final Handler handler;
    ResultReceiverInterface receiver;

    class ResultRunnable implements Runnable {
        final int resultCode;
        final Bundle resultData;

        ResultRunnable(int i, Bundle bundle) {
            resultCode = i;
            resultData = bundle;
        }

        @Override
        public void run() {
            onReceiveResult(resultCode, resultData);
        }
    }

    /**
     * Rebuilt from a parcel with no handler set. receiver becomes the local stub when the binder
     * lives in this process, or a proxy otherwise.
     */
    ResultReceiver(Parcel in) {
        oneWay = false;
        handler = null;
        receiver = ResultReceiverInterface.ResultReceiverStub.asInterface(in.readStrongBinder());
    }

    /**
     * Does nothing here; subclasses override it to handle a result.
     */
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    class MainThreadReceiver extends ResultReceiverInterface.ResultReceiverStub {
        MainThreadReceiver() {
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            Handler handler = ResultReceiver.this.handler;
            if (handler != null) {
                handler.post(new ResultRunnable(resultCode, resultData));
                return;
            }
            ResultReceiver.this.onReceiveResult(resultCode, resultData);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The lock makes concurrent writes share a single stub. An instance read from a parcel
        // already holds a receiver, so its binder is passed on unchanged.
        synchronized (this) {
            if (receiver == null) {
                receiver = new MainThreadReceiver();
            }
            out.writeStrongBinder(receiver.asBinder());
        }
    }
}
