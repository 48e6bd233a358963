/*
 * Registers a player with a game score server, keeps the player's id, key and phone number in a
 * record store, and in a background thread either changes that phone number on the server or
 * uploads a score. startMobileUpdate and startScoreUpload set the request type, reset the status
 * to 0 and start a thread on run. run gets an id from the store or from the server, signs the
 * request with a timestamp, then calls updateMobile or submitScore. Callers watch progress through
 * pollMobileStatus and pollScoreStatus: 0 while running, 1 when done, -103 after a failure, -1
 * when idle. Status fields, response and step are written by the worker thread and read by the
 * caller with no synchronization.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ScoreClient implements Runnable
{
	/**
	 * requestType_none (-1) also serves as the idle value of mobileStatus and scoreStatus.
	 */
	private final static int requestType_none		=-1;
	private final static int requestType_update_mobile=0;
	private final static int requestType_update_scores=1;
	private MIDlet midlet;
	/**
	 * Counter shared by every instance, read by isThrottled and set back to zero by both start
	 * methods.
	 */
	private static int throttleCount = 0;
	private String gameId;
	public static String errorLog   = "";
	private String userId           = "0";
	private String userKey          = "";
	private String sign ;
	private long   timestamp ;
	private int    score            = 10000000;
	private String savedMobile      = "0";
	private String mobile           = "1";
	private String username;
	private String state;
	private String message;
	private Signer signer;
	private String baseUrl="http://www.score-server.example";
	private String gateway="http://10.0.0.172:80";
	private RecordStore store ;
	private String[] urls;
	private String response;
	private int mobileRetries;
	private int scoreRetries;
	public String ranking;
	/**
	 * Progress marker written by loadRecord and httpGet, so its last value shows how far the last
	 * store read or connection got.
	 */
	public static int step = 0;
	public static String connectionErrors = "";
	private int requestType = requestType_none ;
	private int mobileStatus = requestType_none ;
	private int scoreStatus = requestType_none ;

	public ScoreClient(MIDlet midlet)
	{
		this.midlet = midlet;
		signer = new Signer();
		try{
			gameId = this.midlet.getAppProperty("GAMEID");
			// the JAD may point the score server and the WAP gateway elsewhere
			if (this.midlet.getAppProperty("SCORE-URL") != null) baseUrl = this.midlet.getAppProperty("SCORE-URL");
			if (this.midlet.getAppProperty("SCORE-GATEWAY") != null) gateway = this.midlet.getAppProperty("SCORE-GATEWAY");
			System.out.println("get jad Property is ok=="+gameId);
		}
		catch (Exception e){}
		
		// An earlier error text in errorLog is kept, and "error:201" is set only when the log is
		// still empty.
		if (gameId == null) {
			if (errorLog.length() == 0) {
				errorLog = "error:201";
			}
			return;
		}
	}

	/**
	 * Returns the server base and the path with query as two parts, because httpGet joins them
	 * directly or sends only the second part through the gateway.
	 */
	private String[] buildGetIdUrl(String gameId){
		String[] urls = new String[2]; 
		urls[0]= baseUrl;
		urls[1]="/score/getid.jsp?gameid="+gameId;
		return urls;
	}
	
	private String[] buildChangeMobileUrl(String gameId, String userId, String mobile, String time, String md5)
	{
		String[] urls = new String[2]; 
		urls[0]= baseUrl;
		urls[1]="/score/changemobile.jsp?id="+userId+"&gameid="+gameId+"&mobile="+mobile+"&time="+time+"&md5="+md5;
		return urls;
	}
	
	private String[] buildUpdateRankingUrl(String gameId, String userId, Integer score, String username, String base64, String time, String md5)
	{
		String[] urls = new String[2]; 
		urls[0]= baseUrl;
		// Only username is percent-encoded; the other values go into the query as they are.
		urls[1]="/score/updateranking.jsp?id="+userId+"&gameid="+gameId+"&score="+score+"&username="+encode(username)+"&base64="+base64+"&time="+time+"&md5="+md5;
		return urls;
	}
	
	private void saveRecord()
	{
		try
		{
			store = RecordStore.openRecordStore("DataBase", true, RecordStore.AUTHMODE_ANY, false);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream das = new DataOutputStream(baos);
			// The three strings are written in this order and loadRecord reads them back in the
			// same order, so both methods must change together.
			das.writeUTF(this.userId);
			das.writeUTF(this.userKey);
			das.writeUTF(this.savedMobile);
			das.close();
			
			byte[] data=baos.toByteArray();
			baos.close();
			//前面几行将用户id、密钥和手机号转换为一个byte[]型的数据.
			
			if(store.getNumRecords()==0) store.addRecord(null,0,0);
			//判断是不是第一次在 rms中纪录对象, 是的化 往游戏纪录中新增一条 的数据.
			
			store.setRecord(1,data,0,data.length); 
			store.closeRecordStore();
			//将游戏数据data代表的信息写入 游戏纪录集合中的id号为1的数据. 
			//再关闭rms
		}
		catch (Exception ex)
		{
			System.out.println("Creat the store error");
			ex.printStackTrace();
		}
	}
	
	private void loadRecord()
	{
		try 
		{
			// The store is opened without creating it, which works because callers run hasRecord
			// first and that call creates the store.
			store = RecordStore.openRecordStore("DataBase", false,  RecordStore.AUTHMODE_ANY, false);
			
			if(store.getNumRecords()<=0)return;
			
			byte[] data = store.getRecord(1);
			//读取游戏id号为1的数据.
			
			step = 1;
			if (data==null)
			{
				return ;
			}
			
			ByteArrayInputStream bais=new ByteArrayInputStream(data);
			DataInputStream dis =new DataInputStream(bais);
			
			// Same field order as saveRecord writes: id, key, then saved phone number.
			userId = dis.readUTF();
			userKey = dis.readUTF();	
			savedMobile = dis.readUTF();
			dis.close();
			bais.close();
			
			store.closeRecordStore();
		} 
		catch (Exception ex) 
		{
			System.out.println("Open the Store "+""+step+ex);
		}
	}
	
	
	private boolean hasRecord()
	{
		
		try 
		{
			// Opening with create set to true means this check leaves an empty store behind when
			// none existed.
			store = RecordStore.openRecordStore("DataBase", true,  RecordStore.AUTHMODE_ANY, false);
			if(store.getNumRecords()>0)
				{
				store.closeRecordStore();
				return true;
				}
			else
				{
				store.closeRecordStore();
				return false;
				}
			
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
			return false;
		}	
	}
	
	
	/**
	 * Returns the trimmed text between the first opening tag and the first closing tag, or null
	 * when either tag or an argument is missing; for example "<State> 0 </State>" with tag "State"
	 * gives "0".
	 */
	private static String extractTag(String resp, String tag){
	  int tagEnd = 0;
	  int tagStart = 0;	
	  String result = null;
	  if(resp!=null && tag!=null && resp.indexOf("<"+tag+">")!=-1 && resp.indexOf("</"+tag+">")!=-1){
		tagStart = resp.indexOf("<"+tag+">")+("<"+tag+">").length();
	  	tagEnd = resp.indexOf("</"+tag+">");
	  	result = resp.substring(tagStart, tagEnd).trim();
	  	}
	  
	  return result;
	  }
	
	// 查询参数按 UTF-8 百分号编码, 字母数字和 -_.* 原样保留
	private static String encode(String text){
		StringBuffer buf = new StringBuffer();
		try{
			byte[] bytes = text.getBytes("UTF-8");
			for (int i=0;i<bytes.length;i++) {
				// Masking turns the signed byte into 0..255, so a UTF-8 byte such as 0xC3 becomes
				// "%C3" rather than a negative index into the hex table.
				int b = bytes[i] & 0xff;
				if ((b>='a' && b<='z') || (b>='A' && b<='Z') || (b>='0' && b<='9') || "-_.*".indexOf(b)!=-1) buf.append((char)b);
				else buf.append('%').append("0123456789ABCDEF".charAt(b>>4)).append("0123456789ABCDEF".charAt(b&15));
			}
		}
		catch (IOException e){}
		return buf.toString();
	}
	
	private void submitScore(){
		// userId, timestamp and sign were set by registerUser earlier in the same run, and the
		// response is kept for parseRanking.
		urls = buildUpdateRankingUrl(gameId, userId, new Integer(score), username, "0", Long.toString(timestamp), sign);
		System.out.println("upScoreUrl=="+urls[0]+urls[1]);	
		response = httpGet(urls[0], urls[1]);
		// A missing State tag gives null, which also counts as a failure.
		if (!"0".equals(extractTag(response, "State"))) scoreStatus = -103;
		System.out.println("get result=="+response);
	}	
	
	
	private void registerUser(){
		
		if(hasRecord())loadRecord();
		
		// "0" is the default id, meaning neither the store nor an earlier call has supplied one.
		if (userId.equals("0"))
		{
			urls = buildGetIdUrl(gameId);
			response = httpGet(urls[0], urls[1]);	
			state = extractTag(response, "State");
			if (!"0".equals(state))
			{  	
				message = extractTag(response, "Message");
				System.out.println("get userid from server lose "+message);
			}
			else
			{
	    		// The new id and key are saved at once so later runs read them from the store
	    		// instead of asking the server again.
	    		userId = extractTag(response, "id");
	    		userKey = extractTag(response, "key");
	    		saveRecord();
	    		System.out.println("get userid from server success=="+userId);
	    	}
		}
		else
		System.out.println("get userid from rms success=="+userId);
		
    	
		// A fresh timestamp and signature are made on every run, whether the id came from the
		// store or from the server.
		timestamp = System.currentTimeMillis();
		sign = signer.md5(userKey + ":" + timestamp);
	}
	
	private void updateMobile(){	
		if(hasRecord())loadRecord();  
		// The server is called only when the requested phone number differs from the saved one;
		// otherwise run still reports success.
		if(!mobile.equals(savedMobile))
		{   
			urls = buildChangeMobileUrl(gameId, userId, mobile, Long.toString(timestamp), sign);
			System.out.println("setNum url=="+urls[0]+urls[1]);  
			response = httpGet(urls[0], urls[1]);
			if ("0".equals(extractTag(response, "State")))
			{
				savedMobile = mobile;
				saveRecord();
				// run overwrites this with 1 right after updateMobile returns without a failure.
				mobileStatus = requestType_none;
				System.out.println("update telephone number ok");
			}
			else mobileStatus = -103;
		}
		else
		System.out.println("this telephonenumber not need update");
	}
	
	
	public final void startMobileUpdate(String phone)
	{
		mobile = phone;
		throttleCount = 0;
		// Status 0 marks the work as running until the worker thread sets 1 or -103.
		requestType = requestType_update_mobile;
		mobileRetries = 0;
		mobileStatus = 0;
		new Thread(this).start();
	}

	public final int pollMobileStatus()
	{
		// After a failure the poll keeps returning -103 for 15 calls and then resets to idle; for
		// example calls 1 to 15 return -103 and call 16 and every later call return -1.
		if (mobileStatus == -103) {
			if (mobileRetries < 15) {
				mobileRetries++;
				return mobileStatus;
			}
			mobileStatus = requestType_none;
			return -1;
		}
		return mobileStatus;
	}

	public final int pollScoreStatus()
	{
		// Same retry count as pollMobileStatus; a success stays at 1 until parseRanking clears it.
		if (scoreStatus == -103) {
			if (scoreRetries < 15) {
				scoreRetries++;
				return scoreStatus;
			}
			scoreStatus = requestType_none;
			return -1;
		}
		return scoreStatus;
	}

	public final void startScoreUpload(String tempUser, int currentScore)
	{
		this.username = tempUser;
		this.score = currentScore;
		requestType = requestType_update_scores;
		throttleCount = 0;
		scoreRetries = 0;
		scoreStatus = 0;
		new Thread(this).start();
	}

	/**
	 * Returns true on every 1001st call since the last reset: calls 1 to 1000 raise the count to
	 * 1000, and call 1001 goes past it, resets to zero and returns true.
	 */
	public static boolean isThrottled() {
		throttleCount++;
		if (throttleCount > 1000) { throttleCount = 0; return true; }
		return false;
	}

	/**
	 * Returns the start index of each match found while scanning left to right, resuming after
	 * each match; for example "ab" in "xabab" gives end positions 3 and 5, hence starts 1 and 3.
	 */
	private static int[] indexesOf(String countSubString, String countString) {
		int countSubStringIndex = 0;
		int countSubStringMatchCount = 0;
		Vector results = new Vector();

		// An empty search string skips this loop and yields an empty array.
		while (countSubStringMatchCount < countSubString.length())
		{
			while(countSubStringIndex < countString.length())
			{
				if(countSubString.charAt(countSubStringMatchCount) == countString.charAt(countSubStringIndex))
				{
					countSubStringMatchCount++;
				}
				else
				{
					countSubStringMatchCount=0;
				}
				countSubStringIndex++;

				if(countSubStringMatchCount == countSubString.length())
				{
					countSubStringMatchCount=0;
					results.addElement(new Integer(countSubStringIndex));
					break;
				}
			}
			if (countSubStringIndex == countString.length()) break;
		}

		int[] intResults = new int[results.size()];
		for (int i=0;i<intResults.length;i++) {
			// Matches were stored by the index just past their end, so subtracting the length
			// gives the start.
			intResults[i] = ((Integer)results.elementAt(i)).intValue()-countSubString.length();
		}

		return intResults;
	}

	public final String[] parseRanking()
	{
		// Only a finished score upload has a ranking response to parse; any other status returns
		// null.
		if (scoreStatus == 1) {

			int [] posResults = indexesOf("<ScoreTop count='", response);
			int [] posResults2 = indexesOf("'>", response);

			// Reads N from "<ScoreTop count='N'>", ending at the first "'>" in the response, so
			// the stored response must contain this element before any other "'>".
			int n = Integer.parseInt(response.substring(posResults[0]+"<ScoreTop count='".length(), posResults2[0]));
			// Three slots per entry in order nickname, phone number, score; with count 2 the
			// layout is nick0, mobile0, score0, nick1, mobile1, score1, and slots with no matching
			// tag stay null.
			String[] topn = new String[n * 3];

			posResults = indexesOf("<Nick>", response);
			posResults2 = indexesOf("</Nick>", response);
			for (int i=0;i<posResults.length && i<n;i++) topn[i*3+0] = response.substring(posResults[i]+"<Nick>".length(), posResults2[i]);

			posResults = indexesOf("<Mobile>", response);
			posResults2 = indexesOf("</Mobile>", response);
			for (int i=0;i<posResults.length && i<n;i++) topn[i*3+1] = response.substring(posResults[i]+"<Mobile>".length(), posResults2[i]);

			posResults = indexesOf("<Score>", response);
			posResults2 = indexesOf("</Score>", response);
			for (int i=0;i<posResults.length && i<n;i++) topn[i*3+2] = response.substring(posResults[i]+"<Score>".length(), posResults2[i]);

			posResults = indexesOf("<Ranking>", response);
			posResults2 = indexesOf("</Ranking>", response);
			// Every pass takes the first Ranking element, so only the first one is used.
			for (int i=0;i<posResults.length;i++) ranking = response.substring(posResults[0]+"<Ranking>".length(), posResults2[0]);
			
			// Returning the status to idle makes a second call return null until another upload
			// finishes.
			if(scoreStatus!=-103)scoreStatus = requestType_none;

			for (int i=0;i<topn.length/3;i++) {
				System.out.print(topn[i*3+0]+"    ");
				System.out.print(topn[i*3+1]+"    ");
				System.out.println(topn[i*3+2]+"    ");
			}
			System.out.println("排名==="+ranking);
		
			return topn;
		} else {
			return null;
		}
	}
	private String httpGet(String aBaseUrl, String aQuery) {
		HttpConnection c = null;
		InputStream is = null;
	    int rc=0;

	    StringBuffer buf = new StringBuffer();
	    
		try {	
			step = 0;
			try {
			    // First try is a direct GET on the full address.
			    c = (HttpConnection)Connector.open(aBaseUrl+aQuery);
			    c.setRequestMethod(HttpConnection.GET);
	            rc = c.getResponseCode();
	            String wap = c.getHeaderField("Content-Type");
	           	            
	            // 返回 WML 页面时重新连接一次
	            if (wap != null && wap.indexOf("text/vnd.wap.wml") != -1) {
	            	// A WML reply is treated as an intermediate page, so the connection is closed
	            	// and opened once more with the timeout flag set.
	            	c.close();
	        		c=null;
	            	c = (HttpConnection)Connector.open(aBaseUrl+aQuery,Connector.READ,true);
				    c.setRequestMethod(HttpConnection.GET);
		            rc = c.getResponseCode();	                               	
	            }  
			} catch (IOException ioe) {
				// 直连失败时经 10.0.0.172 网关代理重试
				try {
				    	step = 2;
				    	c = null;
				    	c = (HttpConnection)Connector.open(gateway+"/"+aQuery,Connector.READ,true);
				    	c.setRequestProperty("X-Online-Host", aBaseUrl.substring(aBaseUrl.indexOf("//") + 2));
					    c.setRequestMethod(HttpConnection.GET);
			            rc = c.getResponseCode();
				    
				        String wap = c.getHeaderField("Content-Type");		           
				        if (wap != null && wap.indexOf("text/vnd.wap.wml") != -1){
				           	c.close();
				    		c=null;
				    		c = (HttpConnection)Connector.open(gateway+"/"+aQuery,Connector.READ,true);
				    		c.setRequestProperty("X-Online-Host", aBaseUrl.substring(aBaseUrl.indexOf("//") + 2));
						    c.setRequestMethod(HttpConnection.GET);
				            rc = c.getResponseCode();	                               	
				            }
				    	step = 3;
				} catch (Exception ex){
					// When the gateway also fails, both statuses are marked failed because this
					// method does not know which request is running.
					mobileStatus = -103;
					scoreStatus = -103;
					connectionErrors +=  ex;
					step = 4;
					System.out.println("conect lost");
				}   
			   }
			   
			   try{
			      	// A failed connection leaves rc at 0 or at the last code read, so this branch
			      	// also covers the case where nothing was opened.
			      	if (rc != HttpConnection.HTTP_OK) 
			      	{	
			      	
			        	mobileStatus = -103;
						scoreStatus = -103;
						step = 6;
						System.out.println("conect lost");
						}
			      	else
					{
						is = c.openInputStream();
						
							// At most 2048 bytes of the body are read; the loop stops when the
							// buffer is full or read reports end of stream.
							byte[] data = new byte[2048];
							int offset = 0;		
							int res = 0;
							while( (offset != data.length) && (res != -1) )
							{
								res = is.read( data, offset, data.length-offset );
								offset += res;
							}
				
							c.close();
							is.close();
							
							// The whole buffer is decoded as UTF-8, including any unused part
							// after the bytes that were read.
							String data2=new String(data,"utf-8");
						System.out.println("conect is ok");
				
							buf.append(data2);
							step = 5;
				}
		}		        
		
		catch(IOException ex){
		mobileStatus = -103;
		scoreStatus = -103;
		connectionErrors +=  ex;
		System.out.println("conect lost");
		ex.printStackTrace();
		}
		step = 7;
		
		}
		catch (Exception e) {
			mobileStatus = -103;
			scoreStatus = -103;
			connectionErrors +=  e;
			e.printStackTrace();
		}
		step = 8;
		// Every failure path returns an empty string, which extractTag turns into null.
		return buf.toString();
	}

	/**
	 * Runs on the thread started by either start method; exceptions are appended to errorLog
	 * instead of being thrown.
	 */
	public final void run() {
		try{
			registerUser();
			switch (requestType) {
			case requestType_update_mobile : 
				updateMobile();
				if(mobileStatus == -103)break;
				// Success sets status 1 unless updateMobile or httpGet already marked the request
				// failed.
				mobileStatus = requestType_update_mobile +1;
				break;
			case requestType_update_scores : 
				submitScore();
				if(scoreStatus == -103)break;
				scoreStatus = 1;
				break;
			default: break;
			}
		}catch(Exception ex){
			errorLog += ex;
		}
	}
}
