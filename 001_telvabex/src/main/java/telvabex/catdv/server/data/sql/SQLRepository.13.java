package telvabex.catdv.server.data.sql;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import telvabex.catdv.shared.SChatChannel;
import telvabex.catdv.shared.SChatMessage;
import telvabex.catdv.shared.SChatMessageBox;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SJobResult;
import telvabex.common.data.DataSet;
import telvabex.common.data.DbConnection;
import telvabex.util.ByRef;

public abstract class SQLRepository extends SQLRepositorySearch {
	
    // job results
    
    public synchronized List<SJobResult> getJobResults(final int jobId) {
        DbConnection.Transaction<List<SJobResult>> tx = new DbConnection.Transaction<List<SJobResult>>("getJobResults") {
            @Override
            protected List<SJobResult> transaction() throws Exception {
                List<SJobResult> sJobResults = new ArrayList<SJobResult>();
                ResultSet rs = execQuery("SELECT * FROM jobResult WHERE jobID = " + jobId);
                while (rs.next())
                    sJobResults.add(readFromResultSet(rs, new SJobResult()));
                rs.close();
                return(sJobResults);
            }
            
        };
        return(tx.execute());
        
    }

	public synchronized SJobResult getJobResult(final int jobResultID) {
        DbConnection.Transaction<SJobResult> tx = new DbConnection.Transaction<SJobResult>("getJobResult") {
            @Override
            protected SJobResult transaction() throws Exception {
                return (SJobResult)loadObject(new SJobResult(), jobResultID);
            }
        };
        return tx.execute();
	}

    public synchronized int insertJobResult(final SJobResult jobResult) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertJobResult") {
            @Override
            protected int updateTransaction() throws Exception {
                return insertObject(jobResult);
            }
        };
        return tx.execute();
    }
    
    public synchronized int updateJobResult(final SJobResult jobResult) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateJobResult") {
            @Override
            protected int updateTransaction() throws Exception {
                return updateObject(jobResult);
            }
        };
        return tx.execute();
    }

    public synchronized int deleteJobResult(final int jobId, final int jobResultId) {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteJobResult") {
            @Override
            protected Integer transaction() throws Exception {
                return execUpdate("DELETE FROM jobResult WHERE id = " + jobResultId + " AND jobID = " + jobId);
            }
        };
        return tx.execute();
    }

    // chat channels
    
    public synchronized List<SChatChannel> getChatChannels(final String channelName, final Integer linkedObjectClassID, final Integer linkedObjectID) {
        DbConnection.Transaction<List<SChatChannel>> tx = new DbConnection.Transaction<List<SChatChannel>>("getChatChannels") {
            @Override
            protected List<SChatChannel> transaction() throws Exception {
                List<SChatChannel> sChannels = new ArrayList<SChatChannel>();
                String sql ="SELECT * FROM chatChannel";
                List<String> whereClauses = new ArrayList<String>();
                                
                if (channelName != null)
                    whereClauses.add("name='" + sqlEscape(channelName, false) + "'");
                
                if (linkedObjectClassID != null && linkedObjectID != null)
                    whereClauses.add("linkedObjectClassID = " + linkedObjectClassID + " AND linkedObjectID = " + linkedObjectID);
                else
                    whereClauses.add("linkedObjectClassID IS NULL AND linkedObjectID IS NULL");
                
                sql += buildWhereClause(whereClauses);
                
                ResultSet rs = execQuery(sql);
                while (rs.next())
                    sChannels.add(readFromResultSet(rs, new SChatChannel()));
                rs.close();
                return(sChannels);
            }
            
        };
        return(tx.execute());
    }
    
    public synchronized SChatChannel getChatChannel(final int chatChannelID) {
        DbConnection.Transaction<SChatChannel> tx = new DbConnection.Transaction<SChatChannel>("getChannel") {
            @Override
            protected SChatChannel transaction() throws Exception {
                return (SChatChannel)loadObject(new SChatChannel(), chatChannelID);
            }
        };
        return tx.execute();
    }

    public synchronized int insertChatChannel(final SChatChannel chatChannel) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertChannel") {
            @Override
            protected int updateTransaction() throws Exception {
                return insertObject(chatChannel);
            }
        };
        return tx.execute();
    }
    
    public synchronized int updateChatChannel(final SChatChannel chatChannel) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateChannel") {
            @Override
            protected int updateTransaction() throws Exception {
                return updateObject(chatChannel);
            }
        };
        return tx.execute();
    }

    public synchronized int deleteChatChannel(final int chatChannelId) {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteChannel") {
            @Override
            protected Integer transaction() throws Exception {
                int numRows = execUpdate("DELETE FROM chatMessage WHERE toChannelID = " + chatChannelId);
                numRows += execUpdate("DELETE FROM chatMessageBox WHERE chatChannelID = " + chatChannelId);
                numRows += execUpdate("DELETE FROM chatChannel WHERE id = " + chatChannelId);
                return numRows;
            }
        };
        return tx.execute();
    }

    // chat messages
    
    public synchronized List<SChatMessage> getChannelMessages(final int chatChannelId) {
        DbConnection.Transaction<List<SChatMessage>> tx = new DbConnection.Transaction<List<SChatMessage>>("getChatMessages") {
            @Override
            protected List<SChatMessage> transaction() throws Exception {
                List<SChatMessage> sChatMessages = new ArrayList<SChatMessage>();
                ResultSet rs = execQuery("SELECT * FROM chatMessage WHERE toChannelID = " + chatChannelId + " ORDER BY chatMessage.postedDate DESC");
                while (rs.next())
                    sChatMessages.add(readFromResultSet(rs, new SChatMessage()));
                rs.close();
                return(sChatMessages);
            }
            
        };
        return(tx.execute());
    }

    public synchronized List<SChatMessage> getDirectMessages(final int userID, final int chatUserID) {
        DbConnection.Transaction<List<SChatMessage>> tx = new DbConnection.Transaction<List<SChatMessage>>("getChatMessages") {
            @Override
            protected List<SChatMessage> transaction() throws Exception {
                List<SChatMessage> sChatMessages = new ArrayList<SChatMessage>();
                String sql = "SELECT * FROM chatMessage WHERE toChannelID IS NULL AND ((fromUserID = " + userID + " AND toUserID = " + chatUserID + ")" +
                                                                                "OR (fromUserID = " + chatUserID + " AND toUserID = " + userID + "))" + 
                                                                                " ORDER BY chatMessage.postedDate DESC";
                ResultSet rs = execQuery(sql);
                while (rs.next())
                    sChatMessages.add(readFromResultSet(rs, new SChatMessage()));
                rs.close();
                return(sChatMessages);
            }
            
        };
        return(tx.execute());
    }

    public synchronized SChatMessage getChatMessage(final int chatMessageID) {
        DbConnection.Transaction<SChatMessage> tx = new DbConnection.Transaction<SChatMessage>("getChatMessage") {
            @Override
            protected SChatMessage transaction() throws Exception {
                return (SChatMessage)loadObject(new SChatMessage(), chatMessageID);
            }
        };
        return tx.execute();
    }

    public synchronized int postChatMessage(final SChatMessage chatMessage) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertChatMessage") {
            @Override
            protected int updateTransaction() throws Exception {
                // insert chat message
                int result = insertObject(chatMessage);
                // post message to message boxes
                String sql = "UPDATE chatMessageBox SET unread = unread + 1 ";
                if (chatMessage.toUserID != null) 
                    sql += "WHERE chatUserID = " + chatMessage.toUserID;
                else if (chatMessage.toChannelID != null) 
                    sql += "WHERE chatChannelID = " + chatMessage.toChannelID;
                    
                execUpdate(sql);
                
                return result;
            }
        };
        return tx.execute();
    }
    
    public synchronized int updateChatMessage(final SChatMessage chatMessage) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateChatMessage") {
            @Override
            protected int updateTransaction() throws Exception {
                return updateObject(chatMessage);
            }
        };
        return tx.execute();
    }

    public synchronized int deleteChatMessage(final int chatMessageId) {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteChatMessage") {
            @Override
            protected Integer transaction() throws Exception {
                return deleteObject(SChatMessage.class, chatMessageId);
            }
        };
        return tx.execute();
    }

    // chat message boxes
    
    public synchronized List<SChatMessageBox> getChatMessageBoxes(final int userID, final boolean includeLinked) {
        DbConnection.Transaction<List<SChatMessageBox>> tx = new DbConnection.Transaction<List<SChatMessageBox>>("getChatMessageBoxs") {
            @Override
            protected List<SChatMessageBox> transaction() throws Exception {
                List<SChatMessageBox> sChatMessageBoxs = new ArrayList<SChatMessageBox>();
                String sql = "SELECT chatMessageBox.*, chatChannel.name, c_user.name " +
                                        " FROM chatMessageBox" +
                                        " LEFT JOIN chatChannel ON (chatMessageBox.chatChannelID = chatChannel.id)" +
                                        " LEFT JOIN c_user ON (chatMessageBox.chatUserID = c_user.id)" +
                                        " WHERE userID = " + userID;
                if (!includeLinked)
                    sql += " AND ((chatChannel.id IS NULL) OR (chatChannel.linkedObjectClassID IS NULL AND chatChannel.linkedObjectID IS NULL))";
                
                ResultSet rs = execQuery(sql);
               while (rs.next()) {
                    ByRef<Integer> offset = new ByRef<Integer>(0);
                    SChatMessageBox sChatMessageBox = (SChatMessageBox)readFromResultSet(rs, new SChatMessageBox(), offset);
                    sChatMessageBox.chatChannelName = readString(rs, ++offset.value);
                    sChatMessageBox.chatUserName = readString(rs, ++offset.value);
                    sChatMessageBoxs.add(sChatMessageBox);
                }
                rs.close();
                return(sChatMessageBoxs);
            }
            
        };
        return(tx.execute());
        
    }

    public synchronized  SChatMessageBox getChatMessageBox(final int messageBoxID) {
        DbConnection.Transaction<SChatMessageBox> tx = new DbConnection.Transaction<SChatMessageBox>("getChatMessageBox") {
            @Override
            protected SChatMessageBox transaction() throws Exception {
                SChatMessageBox sChatMessageBox = null;
                    ResultSet rs = execQuery("SELECT chatMessageBox.*, chatChannel.name, c_user.name " +
                            " FROM chatMessageBox" +
                            " LEFT JOIN chatChannel ON (chatMessageBox.chatChannelID = chatChannel.id)" +
                            " LEFT JOIN c_user ON (chatMessageBox.chatUserID = c_user.id)" +
                            " WHERE chatMessageBox.id = " + messageBoxID);
                if (rs.next()) {
                    ByRef<Integer> offset = new ByRef<Integer>(0);
                    sChatMessageBox = (SChatMessageBox)readFromResultSet(rs, new SChatMessageBox(), offset);
                    sChatMessageBox.chatChannelName = readString(rs, ++offset.value);
                    sChatMessageBox.chatUserName = readString(rs, ++offset.value);
                }
                rs.close();
                return sChatMessageBox;
            }

            
        };
        return tx.execute();
    }


    public synchronized  SChatMessageBox getChatMessageBox(final int userID, final Integer chatUserID, final Integer chatChannelID) {
        DbConnection.Transaction<SChatMessageBox> tx = new DbConnection.Transaction<SChatMessageBox>("getChatDirectMessageBox") {
            @Override
            protected SChatMessageBox transaction() throws Exception {
                SChatMessageBox sChatMessageBox = null;
                String sql = "SELECT chatMessageBox.*, chatChannel.name, c_user.name " +
                        " FROM chatMessageBox" +
                        " LEFT JOIN chatChannel ON (chatMessageBox.chatChannelID = chatChannel.id)" +
                        " LEFT JOIN c_user ON (chatMessageBox.chatUserID = c_user.id)" +
                        " WHERE chatMessageBox.userID = " + userID;
                if (chatUserID != null)
                    sql += " AND  chatMessageBox.chatUserID = " + chatUserID;
                else if (chatChannelID != null)
                    sql += " AND  chatMessageBox.chatChannelID = " + chatChannelID;

                ResultSet rs = execQuery(sql);
                if (rs.next()) {
                    ByRef<Integer> offset = new ByRef<Integer>(0);
                    sChatMessageBox = (SChatMessageBox)readFromResultSet(rs, new SChatMessageBox(), offset);
                    sChatMessageBox.chatChannelName = readString(rs, ++offset.value);
                    sChatMessageBox.chatUserName = readString(rs, ++offset.value);
                }
                
                rs.close();
                return sChatMessageBox;
            }
            
        };
        return tx.execute();
    }

    public synchronized int insertChatMessageBox(final SChatMessageBox sMessageBox) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("insertChatMessageBox") {
            @Override
            protected int updateTransaction() throws Exception {
                return insertObject(sMessageBox);
            }
        };
        return tx.execute();
    }
    
    public synchronized int updateChatMessageBox(final SChatMessageBox sMessageBox) {
        DbConnection.UpdateTransaction tx = new DbConnection.UpdateTransaction("updateChatMessageBox") {
            @Override
            protected int updateTransaction() throws Exception {
                return updateObject(sMessageBox);
            }
        };
        return tx.execute();
    }

    public synchronized int deleteChatMessageBox(final int chatMessageBoxId) {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("deleteChatMessage") {
            @Override
            protected Integer transaction() throws Exception {
                return deleteObject(SChatMessageBox.class, chatMessageBoxId);
            }
        };
        return tx.execute();
    }

    // report / analysis queries
    
    public synchronized DataSet runReport(final String reportSQL) throws Exception {
        DbConnection.Transaction<DataSet> tx = new DbConnection.Transaction<DataSet>("runReport") {
            @Override
            protected DataSet transaction() throws Exception {
                return execDataSetQuery(reportSQL);
            }
        };
        return tx.execute();
    }

    // misc methods	
    
    public synchronized int getNextValue(final int sequence) {
        DbConnection.Transaction<Integer> tx = new DbConnection.Transaction<Integer>("getNextValue") {
            @Override
            protected Integer transaction() throws Exception {
                switch (sequence) {
                case 1: // viewSet:
                    return execCountQuery("SELECT MAX(viewSetOrder) FROM viewSet") + 1;
                case 2: // viewDefinition:
                    return execCountQuery("SELECT MAX(viewDefOrder) FROM viewDefinition") + 1;
                default:
                    throw new Exception("Unknown sequence");
                }
            }
        };
        return tx.execute();
    }
    
    
    public enum SystemSize {
        Small, Medium, Large, XLarge,
    }
 

    
    private PreparedStatement prepareInsertFieldStmt(final String fieldTable, final String parentIDColumn) throws SQLException {
        return prepareStatement("INSERT INTO " + fieldTable + " (" + parentIDColumn + ", fieldDefID, arrayIndex, value" +
                                    (hasPartialIndexes ? ""  : ",valueIdx") + 
                                    ") VALUES (?,?,?,?" + (hasPartialIndexes ? "" : ",?") + ")");
        
    }
    
    private int replaceFields(final String fieldTable, final String parentIDColumn, 
                                    final int parentID, final SField[] fields, final Map<Integer, SFieldDefinition> fieldDefLookup) throws SQLException {
        int numRows = 0;
        if (fields != null) {
            PreparedStatement insertfieldStmt = prepareInsertFieldStmt(fieldTable, parentIDColumn);
            for (SField field : fields) {
                if (field != null && field.value != null && field.value.length() > 0) {
                    SFieldDefinition fieldDef = (SFieldDefinition)fieldDefLookup.get(field.fieldDefID);
                    
                    try {
                        boolean multivalue = fieldDef != null && fieldDef.isMultivalue;
                        
                        writeField(insertfieldStmt,  parentID, field.fieldDefID, 0, field.value);
                        insertfieldStmt.executeUpdate();
                        numRows++;
                        
                        // multivalue fields also store each line as its own array element
                        if (multivalue) {
                            String[] valueArray = field.value.split("\n");
                            for (int arrayIndex = 0; arrayIndex < valueArray.length; arrayIndex++) {
                                writeField(insertfieldStmt, parentID, field.fieldDefID, arrayIndex + 1, valueArray[arrayIndex].trim());
                                insertfieldStmt.executeUpdate();
                                numRows++;
                            }
                        }
                    } catch (SQLException ex) {
                        System.out.println("Failed to write field '" + parentID + "." + fieldTable +  "[" + (fieldDef != null ? fieldDef.identifier : field.fieldDefID) + "]'" +
                                            " Exception:'" + ex.getMessage() + "'");
                        throw ex;
                    }
                }
            }
            
            insertfieldStmt.close();
        }
        return numRows;
    }
    

}
