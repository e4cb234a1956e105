/*
 * Copies columns 1 to 4 of a ResultSet's current row into sequence, creation timestamp, opcode and
 * payload fields.
 */
package net.syralia.dbrepl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class QueueItem {
  int seq = 0 ;
  Date created = null ;
  int opcode = 0 ;
  String payload = null ;
  QueueItem(ResultSet result) throws SQLException {
    seq = result.getInt(1) ;
    created = result.getTimestamp(2) ;
    opcode = result.getInt(3) ;
	payload = result.getString(4) ;
  }
}
