package android.os;

parcelable ResultReceiver;
