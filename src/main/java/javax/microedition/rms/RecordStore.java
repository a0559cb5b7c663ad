/*
 * Emulates a record store that holds at most record 1, mirrored in m_record and in the host file
 * named after the store. openRecordStore reads the four-byte length first, then reads the whole
 * file again to take the record's bytes. addRecord and setRecord rewrite the file and replace the
 * memory copy only once the write succeeds. A store opened with create and no file starts with no
 * record.
 */
package javax.microedition.rms;

import x.X;

/**
 * A store holds one record, kept in the host's file of the store's name: its length in four
 * bytes, then its bytes.
 */
public class RecordStore {
    String m_name;
    byte[] m_record;
    RecordStore(String name) {
        m_name = name;
    }
    public int addRecord(byte[] data, int offset, int numBytes) throws RecordStoreException {
        // Adding replaces the single record and always reports id 1.
        setRecord(1, data, offset, numBytes);
        return 1;
    }
    /**
     * Writes happen in setRecord, so there is nothing to flush here.
     */
    public void closeRecordStore() {
    }
    public int getNumRecords() {
        return m_record == null ? 0 : 1;
    }
    /**
     * Copies record 1 into buffer, as much as fits, and returns its real length.
     */
    public int getRecord(int recordId, byte[] buffer, int offset) throws RecordStoreException {
        if (recordId != 1 || m_record == null)
            throw new RecordStoreException("no record " + recordId);
        // A 10-byte record read into 4 free bytes copies 4 and still returns 10.
        System.arraycopy(m_record, 0, buffer, offset, Math.min(m_record.length, buffer.length - offset));
        return m_record.length;
    }
    public static RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
        RecordStore store = new RecordStore(name);
        byte[] head = new byte[4];
        if (X.m_sys.xFileRead(name, head)) {
            // Big-endian: header bytes 0,0,1,2 give a length of 258.
            int n = (head[0] & 255) << 24 | (head[1] & 255) << 16 | (head[2] & 255) << 8 | head[3] & 255;
            byte[] file = new byte[4 + n];
            // The second read fills header and body together, so the record starts at index 4.
            X.m_sys.xFileRead(name, file);
            store.m_record = new byte[n];
            System.arraycopy(file, 4, store.m_record, 0, n);
        } else if (!create)
            throw new RecordStoreException("no store " + name);
        return store;
    }
    public void setRecord(int recordId, byte[] data, int offset, int numBytes) throws RecordStoreException {
        byte[] file = new byte[4 + numBytes];
        // Big-endian, matching what openRecordStore decodes.
        file[0] = (byte) (numBytes >> 24);
        file[1] = (byte) (numBytes >> 16);
        file[2] = (byte) (numBytes >> 8);
        file[3] = (byte) numBytes;
        System.arraycopy(data, offset, file, 4, numBytes);
        if (!X.m_sys.xFileWrite(m_name, file))
            throw new RecordStoreException("cannot write " + m_name);
        // Updated after the write, so a failed write keeps the old record in memory; the id is
        // never checked.
        m_record = new byte[numBytes];
        System.arraycopy(data, offset, m_record, 0, numBytes);
    }
}
