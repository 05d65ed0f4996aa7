/*
 * Takes an SMS payment: it sends a text whose payload is a product code followed by a serial read
 * from a bundled resource, and it keeps a single int in record store "payRecode". The constructor
 * loads the serial into receipt, and both send methods append it to every message. saveValue
 * writes the int as record 1, and readStoredValue returns it or -1. Every failure is printed and
 * swallowed, so callers see only return values.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsPayment {
    public final String phoneNumber;
    public final String shortCode;
    public final String productCode;
    public final String storeName;
    public static final byte STATUS_FAILED = 2;
    public static final byte STATUS_OK = 0;
    public static final byte STATUS_CANCELLED = 1;
    public final byte status;
    /**
     * Appended to every message payload. It stays empty when loadSerial returns null.
     */
    public String receipt;

    public SmsPayment() {
        this.phoneNumber = "+8613000000000";
        this.shortCode = "5550100";
        this.productCode = "YX";
        this.storeName = "payRecode";
        this.status = -1;
        this.receipt = "";
        String serial = loadSerial();
        if (serial != null) {
            this.receipt = serial;
        }
    }

    public int readStoredValue() {
        // -1 is returned when the store is empty or on error. A stored -1 looks the same.
        int value = -1;
        try {
            // Passing true creates the store if it is absent. In MIDP the first record added gets
            // ID 1, which is why record 1 is read.
            RecordStore store = RecordStore.openRecordStore("payRecode", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream dataStream = new DataInputStream(byteStream);
                value = dataStream.readInt();
                dataStream.close();
                byteStream.close();
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return value;
    }

    // Builds the payment serial from two ints stored in the bundled resource.
    private String loadSerial() {
        String serial = null;
        InputStream resourceAsStream = this.getClass().getResourceAsStream("w.w");
        DataInputStream stream = new DataInputStream(resourceAsStream);
        if (resourceAsStream != null) {
            try {
                // Two big-endian ints become "G<first>W<second>". Example: 12 and 34 give
                // "G12W34".
                serial = new StringBuffer().append("G").append(stream.readInt()).append("W").append(stream.readInt()).toString();
                System.out.println(serial);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    stream.close();
                    stream = null;
                    resourceAsStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return serial;
    }

    public boolean hasRecords() {
        boolean has = false;
        try {
            // Opening with true creates the store as a side effect when it does not yet exist.
            RecordStore store = RecordStore.openRecordStore("payRecode", true);
            has = store.getNumRecords() > 0;
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return has;
    }

    public byte sendToShortCode() {
        // This method and sendToPhone send the same payload and differ only in the destination.
        return this.sendSms("5550100", "YX");
    }

    public byte sendToPhone() {
        return this.sendSms("+8613000000000", "YX");
    }

    public void saveValue(int value) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        try {
            // The int is stored as four big-endian bytes. When any record exists, record 1 is
            // overwritten; otherwise a new record is added.
            dataOut.writeInt(value);
            dataOut.flush();
            byte[] bytes = byteOut.toByteArray();
            RecordStore store = RecordStore.openRecordStore("payRecode", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            byteOut.close();
            dataOut.close();
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Returns STATUS_OK, STATUS_CANCELLED when the user denies sending, or STATUS_FAILED.
    private byte sendSms(String address, String text) {
        int result = 2;
        MessageConnection connection = null;
        try {
            String url = new StringBuffer().append("sms://").append(address).toString();
            connection = (MessageConnection)Connector.open(url);
            TextMessage message = (TextMessage)connection.newMessage("text");
            message.setAddress(url);
            // Example: "YX" with receipt "G12W34" sends "YXG12W34".
            message.setPayloadText(new StringBuffer().append(text).append(this.receipt).toString());
            connection.send(message);
            result = 0;
        } catch (SecurityException e) {
            result = 1;
            System.out.println("SEND_USERCANCLE");
            e.printStackTrace();
        } catch (IOException e) {
            System.out.println("SEND_FAIL");
            e.printStackTrace();
        } finally {
            try {
                // The connection is closed whether or not the send succeeded.
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        System.out.println("return result");
        return (byte)result;
    }
}
