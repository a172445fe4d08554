/*
 * Checks that UpiResponseParser.parse reads a UPI app's reply, a string of key=value pairs joined
 * by &, into TorvenorUPITransactionDetails. Each key fills one field, a key the reply lacks (here
 * the amount) gives null, and only Status=SUCCESS yields SUCCESS.
 */
package upi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torvenor.digioupi.data.model.TorvenorUPITransactionDetails;
import com.torvenor.digioupi.data.model.TransactionStatus;

import org.junit.Test;

public class UpiResponseParserTest {
    @Test
    public void readsEachFieldOfAnAppReply() {
        TorvenorUPITransactionDetails details = UpiResponseParser.parse(
                "txnId=T1&responseCode=00&Status=SUCCESS&txnRef=R9&ApprovalRefNo=A7");
        assertEquals("T1", details.getTransactionId());
        assertEquals("00", details.getResponseCode());
        assertEquals("R9", details.getTransactionRefId());
        assertEquals("A7", details.getApprovalRefNo());
        assertEquals(TransactionStatus.SUCCESS, details.getTransactionStatus());
        assertNull(details.getAmount());
    }

    @Test
    public void anyStatusButSuccessIsAFailure() {
        assertEquals(TransactionStatus.FAILURE,
                UpiResponseParser.parse("txnId=T1&responseCode=ZD&Status=FAILURE&txnRef=R9").getTransactionStatus());
        // A reply with no Status key at all also gives FAILURE, not null.
        assertEquals(TransactionStatus.FAILURE, UpiResponseParser.parse("txnId=T1&txnRef=R9").getTransactionStatus());
    }
}
