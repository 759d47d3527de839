/*
 * Wraps each server call of the bracelet app in one static method that sends a POST StringRequest
 * to a URL from RequestConstant and returns the reply text. Every method takes the LiteHttp client
 * from ServerManger, clears the headers, and then sends one of two bodies. Most send a form map
 * built in a LinkedHashMap. The calls that may carry a photo send a MultipartBody of string parts
 * plus an optional JPEG file part. perform returns the reply string directly, so each call runs on
 * the caller's thread, and on Android that must not be the main thread. getBitMBitmap writes a
 * smaller JPEG copy of an image, and the multipart methods delete any file they upload once the
 * request returns.
 */
package cn.pelvalor.bracelet.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.pelvalor.bracelet.ELog;
import cn.pelvalor.bracelet.data.TemperatureReport;

import com.alibaba.fastjson.JSON;
import com.litesuits.http.LiteHttp;
import com.litesuits.http.request.StringRequest;
import com.litesuits.http.request.content.multi.FilePart;
import com.litesuits.http.request.content.multi.MultipartBody;
import com.litesuits.http.request.content.multi.StringPart;
import com.litesuits.http.request.param.HttpMethods;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class RequestUtil {
	/**
	 * Posts the login fields as a form and returns the raw reply for the caller to parse. Because
	 * params is a LinkedHashMap, the fields go out in insertion order: user, pwd, usertype,
	 * jpushid, appname.
	 */
	public static  String login(String name ,String pwd,String usertype, String jpushid ){
		System.out.println("===" +usertype);
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("user", name );
		params.put("pwd", pwd);
		params.put("usertype", usertype);
		params.put("jpushid", jpushid);
		// appname is a constant, so every login made by this code sends the same value whatever
		// the arguments are.
		params.put("appname", "schoolBracelet");
		// The password is left out of the log.
		ELog.i("login >>> user=" + name + ", usertype=" + usertype + ", jpushid=" + jpushid);
		// Every method here takes the client from ServerManger and never builds its own.
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_LOGIN);
		////设置请求头
		request.setHeaders(null);
		////设置请求Body参数
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		// perform returns the reply body as a String when the request finishes, and the value is
		// logged and passed back unchanged.
		String response=liteHttp.perform(request);
		ELog.i("===" + response);
		return response;
		
	}
	
	/**
	 * Sends the registration fields and an optional photo together as one multipart body, since a
	 * file can only travel as a part.
	 */
	public static String register(HashMap<String, String> params,File file){
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_REGISTER);
		////设置请求头
		request.setHeaders(null);
		request.setMethod(HttpMethods.Post);
		MultipartBody multipartBody =new MultipartBody(); 
		// HashMap iteration order is unspecified, so the order of the string parts can differ from
		// call to call.
		Iterator  iterator =params.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry entry= (Map.Entry) iterator.next();
			String key =(String)entry.getKey();
			System.out.println("===" +key);
			// Concatenating with an empty string turns a null value into the text "null" instead
			// of throwing.
			String value=""+entry.getValue();
			// Only the value under "pwd" is kept off the console. The key "pwd" itself is still
			// printed on the line above.
			if(!key.equals("pwd"))System.out.println("===" +value); 
			multipartBody.addPart(new StringPart(key, value));
		}
		// The part is always named "photo" and labelled image/jpeg, whatever the file's extension.
		// With a null file, only text fields are sent.
		if(file!=null)multipartBody.addPart(new FilePart("photo", file, "image/jpeg"));
		 request.setHttpBody(multipartBody);
		 String response=liteHttp.perform(request);
		 ELog.i("===" + response);
		 // The uploaded file is deleted after perform returns, whatever the server replied.
		 // Callers must therefore pass a copy they can lose, such as the one getBitMBitmap writes,
		 // and never an original they still need.
		 if(file != null)file.delete();
		 return response;
		
		
	}
	
	/**
	 * Posts to URL_BACK with no fields at all, and nothing identifying the user is added here.
	 */
	public static  String tuichu(){
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_BACK);
		////设置请求头
		request.setHeaders(null);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		ELog.i("===" + response);
		return response;
	}
	/**
	 * 获取监控终端列表
	 * @param id
	 * @param vtype
	 * @return
	 */
	public static String  getterminallist(String id,String vtype){
		// The id and vtype arguments are put into the map untouched, nulls included.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("id", id );
		params.put("vtype", vtype);
		ELog.i("getterminallist >>> " + params.toString());
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_GETMYTERMINALS);
		request.setHeaders(null);
		////设置请求Body参数
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		ELog.i("===" + response);
		return response;
	}
	
	/** 获取终端体温上传列表
	 * @param groupid 分组id
	 * @return
	 */
	public static String getTermTemperatureList(String groupid) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("groupid", groupid);
		ELog.i("getTermTemperatureList >>> " + params.toString());
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_getTermTemperature);
		////设置请求头
		request.setHeaders(null);
		////设置请求Body参数
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		
		ELog.i("===" + response);
		return response;
	}

	/** 批量上传体温
	 * @param temperatures
	 * @return
	 */
	public static String reportTemperatureList(ArrayList<TemperatureReport> temperatures) {
		
		// fastjson turns the whole list into one JSON array string, which travels as the single
		// form field "temperatures". An empty list is sent as [].
		String temperaturesJson = JSON.toJSONString(temperatures);
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("temperatures", temperaturesJson);
		ELog.i("reportTemperatureList >>> " + params.toString());
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_batAdd);
		////设置请求头
		request.setHeaders(null);
		////设置请求Body参数
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		
		ELog.i("===" + response);
		return response;
	}

	/**获取体温配置
	 * @param companyid
	 */
	public static String getTemperatureConfig(String companyid) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("companyid", companyid);
		// The log label reads companyid rather than the method name, so search the logs for that
		// text when tracing this call.
		ELog.i("companyid >>> " + params.toString());
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_getTemperatureConfig);
		////设置请求头
		request.setHeaders(null);
		////设置请求Body参数
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		
		ELog.i("===" + response);
		return response;
	}

	
	/**
	 * There is no range check, so negative offset or limit values are sent exactly as given.
	 */
	public static String getTemperatureList(String terminalId, int offset, int limit) {
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("terminalid", terminalId);
		// The ints become decimal text, so offset 20 and limit 10 are sent as "20" and "10".
		params.put("offset", String.valueOf(offset));
		params.put("limit", String.valueOf(limit));
		ELog.i("getTemperatureList >>> " + params.toString());
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_getTemperaturelist);
		////设置请求头
		request.setHeaders(null);
		////设置请求Body参数
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		
		ELog.i("===" + response);
		return response;
	}
	
	/**
	 * 发送短信息
	 * @param termid
	 * @param cmdcode
	 * @param parJson
	 * @return
	 */
	public static String sendmessage(String termid,String cmdcode,String parJson){ 
		// parJson goes out as one opaque string field, and nothing here builds or checks its
		// content.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("termid", termid);
		params.put("cmdcode", cmdcode);
		params.put("parJson", parJson);
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_SENDMESSAGE);
		request.setHeaders(null);
		//设置请求Body参数
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		ELog.i("===" + response);
		return response;
		
	} 
	
	/**
	 * Uses the same multipart flow as register, posted to URL_XIUGAIINFO. Keys are not printed,
	 * values under "pwd" are skipped, and the reply is not logged.
	 */
	public static String xiugai(HashMap<String, String> params,File file){
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_XIUGAIINFO);
		////设置请求头
		request.setHeaders(null);
		request.setMethod(HttpMethods.Post);
		MultipartBody multipartBody =new MultipartBody(); 
		Iterator  iterator =params.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry entry= (Map.Entry) iterator.next();
			String key =(String)entry.getKey();
			String value=""+entry.getValue();
			if(!key.equals("pwd"))System.out.println("===" +value); 
			multipartBody.addPart(new StringPart(key, value));
		}
		if(file != null)multipartBody.addPart(new FilePart("photo", file, "image/jpeg"));
		 request.setHttpBody(multipartBody);
		 String response=liteHttp.perform(request);
		 // As in register, the photo file is deleted once the call returns, whether it succeeded
		 // or not.
		 if(file != null)file.delete();
		 return response;
		
		
	}
	
	/**
	 * Writes a downsampled JPEG copy of the image at urlpath next to the original and returns the
	 * new File. It returns null if any step throws, for example when the path has no "." or when
	 * decoding yields no bitmap.
	 */
	public static File getBitMBitmap(String urlpath){
	    try {
	   			// This is the pixel length the shorter side should come near after sampling. Only
	   			// whole-number sample sizes are used, so the result can miss it either way: 1500 /
	   			// 600 = 2.5 rounds to 3, which gives 500.
	   			int  targetSize=600;
	    		BitmapFactory.Options options =new BitmapFactory.Options();
	    		// read only the image size first to pick a sample size
	    		options.inJustDecodeBounds = true; 
	    		// With bounds-only decoding no pixels are allocated. An unreadable file leaves
	    		// outWidth and outHeight at -1, so inSampleSize stays 1.
	    		BitmapFactory.decodeFile(urlpath, options);
	    		int height = options.outHeight;
	            int width = options.outWidth;
	            int inSampleSize = 1;                
	            // The sample size is the smaller of the two rounded ratios, so the shorter side
	            // stays near targetSize. Example: 2400x1800 gives ratios 4 and 3, so inSampleSize is 3 and
	            // the decode is about 800x600. An image at or below 600 on both sides keeps 1.
	            if (height > targetSize || width > targetSize) {
	                int heightRatio = Math.round((float) height / (float) targetSize);
	                int widthRatio = Math.round((float) width / (float) targetSize);
	                // When only one side is over 600, the other ratio can round to 0. For example,
	                // 1200x200 gives ratios 2 and 0. BitmapFactory treats a sample size of 1 or
	                // less as 1, so such an image decodes at full size.
	                inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	            }
	            options.inSampleSize = inSampleSize;
	            // This flag must be reset, or the second decode would again return only bounds and
	            // no bitmap.
	            options.inJustDecodeBounds = false;
	            Bitmap bitmap = BitmapFactory.decodeFile(urlpath, options);
				// The copy keeps the original directory and extension but gets a random UUID name,
				// so /a/b/p.png becomes /a/b/<uuid>.png holding JPEG bytes. A path with no "/"
				// gives a bare relative name.
				String newpath=urlpath.substring(0,urlpath.lastIndexOf("/")+1)+UUID.randomUUID().toString()+urlpath.substring(urlpath.lastIndexOf("."));
				File file=new File(newpath);
				FileOutputStream fos = new FileOutputStream(file);
				// Quality 60 trades detail for upload size. The stream is closed on failure too.
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);
				} finally {
					fos.close();
				}
				return file;
		} catch (Exception e) {
			e.printStackTrace();
			// Callers get null instead of an exception. Passing that null to an upload method
			// simply sends no photo part.
			return null;
		}
	}
	
	/**
	 * Uses the same multipart flow, posted to URL_XIUGAITERMINAL. Nothing about the fields is
	 * printed, and a supplied photo file is deleted after the call.
	 */
	public static String xiugaiterminal(HashMap<String, String> params,File file){
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_XIUGAITERMINAL);
		////设置请求头
		request.setHeaders(null);
		request.setMethod(HttpMethods.Post);
		MultipartBody multipartBody =new MultipartBody(); 
		Iterator  iterator =params.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry entry= (Map.Entry) iterator.next();
			String key =(String)entry.getKey();
			String value=""+entry.getValue();
			multipartBody.addPart(new StringPart(key, value));
		}
		if(file != null)multipartBody.addPart(new FilePart("photo", file, "image/jpeg"));
		 request.setHttpBody(multipartBody);
		 String response=liteHttp.perform(request);
		 if(file != null)file.delete();
		 return response;
	}
	
	/**
	 * Uses a multipart body even though no file is sent, so the fields arrive as parts rather than
	 * as a form. Every value is printed to the console.
	 */
	public static String deleterminal(HashMap<String, String> params){
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_DELETERMINAL);
		////设置请求头
		request.setHeaders(null);
		request.setMethod(HttpMethods.Post);
		MultipartBody multipartBody =new MultipartBody(); 
		Iterator  iterator =params.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry entry= (Map.Entry) iterator.next();
			String key =(String)entry.getKey();
			String value=""+entry.getValue();
			System.out.println("===" +value); 
			multipartBody.addPart(new StringPart(key, value));
		}
		 request.setHttpBody(multipartBody);
		 return liteHttp.perform(request);
	}
	/**
	 * Uses the same multipart flow, with each key and value printed. A supplied photo file is
	 * deleted once the call returns.
	 */
	public static String addterminal(HashMap<String, String> params,File file){
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_ADDTERMINAL);
		request.setHeaders(null);
		request.setMethod(HttpMethods.Post);
		MultipartBody multipartBody =new MultipartBody(); 
		Iterator  iterator =params.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry entry= (Map.Entry) iterator.next();
			String key =(String)entry.getKey();
			String value=""+entry.getValue();
			System.out.println(key+"===" +value); 
			multipartBody.addPart(new StringPart(key, value));
		}
		if(file != null)multipartBody.addPart(new FilePart("photo", file, "image/jpeg"));
		 request.setHttpBody(multipartBody);
		 String response=liteHttp.perform(request);
		 if(file != null)file.delete();
		 return response;
	}
	

	/**
	 * Sends the single form field termid. Both the argument and the reply go to System.out rather
	 * than ELog.
	 */
	public static String getpos(String termid){
		LinkedHashMap<String,String> params =new LinkedHashMap<String,String>();
		System.out.println("===" +termid);
		params.put("termid", termid);
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_GETPOS);
		request.setHeaders(null);
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		System.out.println("===" + response);
		return response;
		
	}
	
	/**
	 * starttime and endtime are strings formatted by the caller. Nothing here checks their format
	 * or that the start comes before the end.
	 */
	public static String guiji(String termid,String starttime,String endtime){
		LinkedHashMap<String,String> params =new LinkedHashMap<String,String>();
		params.put("termid", termid);
		params.put("starttime", starttime);
		params.put("endtime", endtime);
		System.out.println("===" +termid);
		System.out.println("===" +starttime);
		System.out.println("===" +endtime);
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_GETHISTORY);
		request.setHeaders(null);
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		System.out.println("===" + response);
		return response;
	}
	
	/**获取该设备的电子围栏列表
	 * @param terminalid
	 * @return
	 */
	public static String getregion(String terminalid){
		// Posts the single field terminalid to URL_getregion and returns the reply text unparsed.
		LinkedHashMap<String,String> params =new LinkedHashMap<String,String>();
		params.put("terminalid", terminalid);
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_getregion);
		request.setHeaders(null);
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		System.out.println("===" + response);
		return response;
	}
	/**
	 * Sends region3id together with its terminalid in one form.
	 */
	public static String deleregion(String terminalid,String region3id){
		LinkedHashMap<String,String> params =new LinkedHashMap<String,String>();
		params.put("terminalid", terminalid);
		params.put("region3id", region3id);
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_delregion);
		request.setHeaders(null);
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		System.out.println("===" + response);
		return response;
	}
	
	/**
	 * 添加电子围栏
	 * @param terminalid
	 * @param name
	 * @param regionjson
	 */
	public static String addregion(String terminalid,String name ,String regionjson){
		// regionjson is a string built by the caller and sent as is, alongside terminalid and
		// name.
		LinkedHashMap<String,String> params =new LinkedHashMap<String,String>();
		params.put("terminalid", terminalid);
		params.put("name",name );
		params.put("regionjson", regionjson);
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_addregion);
		request.setHeaders(null);
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		System.out.println("===" + response);
		return response;
	}
	/**
	 * Sends the same fields as addregion plus id, in the order terminalid, id, name, regionjson,
	 * to URL_edregion.
	 */
	public static String edregion(String terminalid,String id,String name ,String regionjson){
		LinkedHashMap<String,String> params =new LinkedHashMap<String,String>();
		params.put("terminalid", terminalid);
		params.put("id", id);
		params.put("name",name );
		params.put("regionjson", regionjson);
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_edregion);
		request.setHeaders(null);
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		System.out.println("===" + response);
		return response;
	}
	/**
	 * Sends only the field id, then prints and returns the reply.
	 */
	public static String getterminal(String id){
		LinkedHashMap<String,String> params =new LinkedHashMap<String,String>();
		params.put("id", id);
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_getterminal);
		request.setHeaders(null);
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		System.out.println("===" + response);
		return response;
	}
	/**
	 * 找回密码
	 * @param username
	 * @param email
	 * @return
	 */
	public static String findpwd(String username,String email){
		// Sends username and email as form fields with no check for empty values.
		LinkedHashMap<String,String> params =new LinkedHashMap<String,String>();
		params.put("username", username);
		params.put("email", email);
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_findpwd);
		request.setHeaders(null);
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		System.out.println("===" + response);
		return response;
	}
	
	/**
	 * StringRequest reads the body as text, so the reply arrives as a String, not as image bytes.
	 */
	public static String  getterminalphoto(String termid){
		LinkedHashMap<String,String> params =new LinkedHashMap<String,String>();
		params.put("termid",termid);
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_getterminalphoto);
		request.setHeaders(null);
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		System.out.println("===" + response);
		return response;
		
	}
	
	/**
	 * Unlike getAlarmList, offset and limit already arrive as strings, so the caller controls
	 * their formatting.
	 */
	public static String gettuisong(String offset,String limit){
		LinkedHashMap<String,String> params =new LinkedHashMap<String,String>();
		params.put("offset",offset );
		params.put("limit", limit);
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_gettuisong);
		request.setHeaders(null);
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		System.out.println("===" + response);
		return response;
	}
	/**
	 * 获取报警列表
	 * @param groupid 分组id
	 * @param offset - 当前页码数
	 * @param limit 每页显示的行数
	 * @return
	 */
	public static String getAlarmList(String groupid,int offset,int limit){
		// Following the doc above, offset is a page number, not a row index. Page 2 of 15 rows is
		// sent as offset "2" and limit "15".
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("groupid", groupid);
		params.put("offset", String.valueOf(offset));
		params.put("limit", String.valueOf(limit));
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_ALARM_GETLIST);
		////设置请求头
		request.setHeaders(null);
		////设置请求Body参数
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		
		ELog.i("===" + response);
		return response;
	}
	public static String getAPIAddress(){
		// An empty map is set, so the POST carries no fields.
		LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
		LiteHttp liteHttp = ServerManger.instance().getLiteHttp();
		StringRequest  request=new StringRequest(RequestConstant.URL_getAPIAddress);
		////设置请求头
		request.setHeaders(null);
		////设置请求Body参数
		request.setParamMap(params);
		request.setMethod(HttpMethods.Post);
		String response=liteHttp.perform(request);
		
		ELog.i("===" + response);
		return response;
	}
}
