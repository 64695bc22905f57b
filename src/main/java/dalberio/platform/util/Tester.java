/*
 * Builds three fixed JSON event messages and sends one kind of them repeatedly through the
 * inherited enqueue call, keyed under HOST. main applies a HOCON writer block through configure
 * and then calls tester, so configuration happens before any enqueue. Each message is a JSON
 * object whose msgBody value is a second object written with single quotes and carried as one
 * string. Each send loop stops at the first failed enqueue.
 */
package dalberio.platform.util;

/**
 * Inherits the static configure and enqueue that the static methods below call without
 * qualification.
 */
public class Tester  extends ECClient {

    /**
     * Chooses a message by eventType, ignoring case, and enqueues it numberOfEvents times. A zero
     * or negative count sends nothing. An unknown type throws before anything is written, and a
     * null type fails in toUpperCase.
     */
    public static void tester(String eventType, int numberOfEvents){
        // Read once per call in epoch milliseconds, so every event of one run shares this id. It
        // is the enqueue key, and it is also spliced into the FT and account-inquiry message text.
        long eventId = System.currentTimeMillis();

        // The outer keys are escaped double-quoted JSON, while msgBody holds a single-quoted
        // object, so enqueue receives the body as one string value rather than a nested object.
        String ftMsg = "{\"event-id\":\"FTRAN_"+ eventId+"\"," +
                "\"msgName\":\"EVENT\"," +
                "\"msgSource\":\"CORE\"," +
                "\"EventType\":\"FT\"," +
                "\"EventSubType\":\"AccountTxn\"," +
                "\"HostUserId\":\"SYSTEM\"," +
                "\"EntityType\":\"ACCT\"," +
                "\"EntityId\":\"100001876931\"," +
                "\"AddEntityType_1\":\"CUST\"," +
                "\"AddEntityId_1\":\"NA\"," +
                "\"AddEntityType_2\":\"BRCH\"," +
                "\"AddEntityId_2\":\"NA\"," +
                "\"AddEntityType_3\":\"EPTY\"," +
                "\"AddEntityId_3\":\"NA\"," +
                "\"ChannelID\":\"0002\"," +
                "\"ChannelType\":\"BRANCH\"," +
                "\"ChannelDesc\":\"PUNE\"," +
                "\"EventTime\":\"05-04-2017 15:22:18\"," +
                "\"msgBody\":\"{'HostId':'F','acid':'0100001234513','accountId':'0100001234513','schm_type':'SBA','schm_code':'Salary','place_holder':'','cust_id':'000000380','acct_name':'JOHN SAMPLE'," +
                "'acct_sol_id':'0015','acct_ownership':'E','avl_bal':'193830.51','clr_bal_amt':'193830.51','un_clr_bal_amt':'0.00','eff_avl_bal':'193830.51','acctOpenDate':'05-04-2017 15:22:18'," +
                "'tran_type':'C','tran_sub_type':'NR','part_tran_type':'C','tran_date':'05-04-2017 15:22:18','pstd_date':'05-04-2017 15:22:18','tran_id':'1491385938','part_tran_srl_num':'81'," +
                "'value_date':'05-04-2017 15:22:18','tran_amt':'250000','tran_crncy_code':'INR','ref_tran_amt':'8159.00','ref_tran_crncy':'INR','rate':'1.0000','tran_particular':'ECS DEBIT/LIC HOUSING FINANCE/20990758824693653079'," +
                "'tran_rmks':'ECS/INW/BULK','ref_num':'','instrmnt_type':'CHQ','instrmnt_num':'','ip_address':'1.1.1.1','sys_time':'05-04-2017 15:22:18.00','bank_code':'CXPS','pstd_flg':'P',"+
                "'onlinebatch':'B','event_id':'FTRAN_"+ eventId +"','pstd_user_id':'SYSTEM','hdrmkrs':'','entryUser':'','AcctOccpCode':'','branch_id_desc':'PUNE','emp_id':'UBSADMIN','modeOprnCode':'009'," +
                "'br_code':'0002','device_id':'D2','dc_id':'ATM','payeeid':'pay6','dcc_id':'ECOM'}\"" +
                "}";


        // Unlike the FT message, this one has no event-id field and embeds no generated value, so
        // its text is the same on every call.
        String remittanceMsg = "{\"msgName\":\"EVENT\","+
                "\"msgSource\":\"CORE\","+
                "\"EventType\":\"FT\","+
                "\"EventSubType\":\"Remittance\","+
                "\"HostUserId\":\"SYSTEM\","+
                "\"EntityType\":\"ACCT\","+
                "\"EntityId\":\"100001876931\","+
                "\"ChannelId\":\"0002\","+
                "\"ChannelType\":\"BRANCH\","+
                "\"ChannelDesc\":\"PUNE\","+
                "\"EventTime\":\"03-04-2017 12:26:04\","+

                "\"msgBody\":\"{'HostId':'F','REM_TYPE':'I','BRANCH':'111','TYPE':'WADIM','YEAR':'2014','SNO':'2014','TRAN_REF_NO':'2014','TRAN_CURR':'ll','TRAN_AMT':'2500000000'," +
                "'USD_EQV_AMT':'1000','CIF_ID':'000000380','INSERT_TIME':'03-04-2017 12:26:04.00','INR_AMOUNT':'10000','PURPOSE_CODE':'001','PURPOSE_DESC':'Bangalore','REM_NAME':'alice','REM_ADD1':'11'," +
                "'REM_ADD2':'12','REM_ADD3':'13','REM_CNTRY_CODE':'US','BEN_NAME':'bob','BEN_ADD1':'India','BEN_ADD2':'Alice','BEN_ADD3':'carol','BEN_CNTRY_CODE':'IN','CLIENT_ACC_NO':'33','BEN_ACCT_NO':'0100001234512'," +
                "'BEN_BIC':'Bangalore','REM_ACCT_NO':'0100001234513','REM_BIC':'India','PROCESS_STATUS':'12','PROCESS_TIME':'03-04-2017 12:26:04.00','System':'777','sys_time':'03-04-2017 12:26:04.00','event_id':'1491222364'}\"" +
        "}";

        // AcctId and acid are spliced in without quotes, so they appear as bare numbers in the
        // body, while event_id stays a fixed literal.
        String nftActInqMsg = "{" +
                "\"msgName\":\"EVENT\"," +
                "\"msgSource\":\"CORE\"," +
                "\"EventType\":\"NFT\"," +
                "\"EventSubType\":\"AcctInquiry\"," +
                "\"msgBody\":\"{'HostId':'F','acct_name':'ROBERT EXAMPLE TESTER','sys_time': '05-04-2017 15:22:18.00'," +
                "'EventTime': '05-04-2017 15:22:18.00','AcctId': "+ eventId +",'acid': "
                + eventId +",'MenuId':'HACI','avl_bal':'0','UserId':'IBLFM956','BranchId':'0099','BranchIdDesc':'CORPORATE OFFICE',"+
                "'EmpId':'IBLFM956','event_id':'20140407'}\"}";

        // main passes nftactinq, which upper-cases to NFTACTINQ.
        switch (eventType.toUpperCase()){
            case "FT" :
                // Counts down, so the printed index runs from the requested total down to 1: for 3
                // events it prints [3], [2], [1].
                while(numberOfEvents>0){
                    // A false return ends the loop at once and leaves the remaining events unsent.
                    if(enqueue("HOST",  eventId + "", ftMsg)){
                        System.out.println(eventType.toUpperCase()+" Event ["+numberOfEvents+"] with event id as "+eventId+" written successfully.");
                    }else{
                        System.out.println("Error Occurred. Write failed.");
                        break;
                    }
                    numberOfEvents--;
                }
                break;

            case "REMITTANCE":
                while(numberOfEvents>0){
                    // Same loop as FT; only the message and the error text differ.
                    if(enqueue("HOST",  eventId + "",  remittanceMsg)){
                        System.out.println(eventType.toUpperCase()+" Event ["+numberOfEvents+"] with event id as "+eventId+" written successfully.");
                    }else{
                        System.out.println("Error occurred. Write to file failed.");
                        break;
                    }
                    numberOfEvents--;
                }
                break;

            case "NFTACTINQ":
                while(numberOfEvents>0){
                    if(enqueue("HOST",  eventId + "",  nftActInqMsg)){
                        System.out.println(eventType.toUpperCase()+" Event ["+numberOfEvents+"] with event id as "+eventId+" written successfully.");
                    }
                    else{
                        System.out.println("Error Occurred. Write to file failed.");
                        break;
                    }
                    numberOfEvents--;
                }
                break;
            // Reached for any other type, including an empty string, and it throws even when
            // numberOfEvents is zero.
            default:
                throw new RuntimeException("Invalid Message/Event Type");
        }
    }

    public static void main(String args[]) {

        // Only the writer subtree of this HOCON text is passed on. It sets type, location, max
        // file size, retry count and bucket.
        Hocon hocon = new Hocon();
        hocon.load("writer : {type= san\n    location : /home/user/cxps/dev/Dalberio-EFM-4.8-dev-baseline/deployment/data \n    max_file_size : 1\n    write_retry_count : 3\n    bucket : 1\n}\n");
        // Runs before tester, so the writer settings are applied before the first enqueue.
        configure(hocon.get("writer"));
        int noOfEvents =100;
        tester("nftactinq", noOfEvents);
    }
}
