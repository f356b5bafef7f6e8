/*
 * Spring MVC endpoints for whole and chunked uploads, MD5 and chunk checks, chunk merging,
 * download, preview, deletion and a QR-code handoff to a phone. getUploadParams turns request
 * parameters into a params map that the upload service consumes. It identifies the uploader either
 * from the logged-in user or from a User cached under a key derived from a phone websocket id.
 * usePhone moves the User cached under the PC id to a fresh phone id, and upload, checkChunk and
 * mergeChunks later look that User up. Every endpoint that uses the uploadService field first
 * calls getUploadService so the field is populated.
 */
package com.lc.ibps.components.upload.controller;

import cn.hutool.core.bean.BeanUtil;

import com.lc.ibps.api.base.cache.CacheKey;
import com.lc.ibps.api.base.cache.ICache;
import com.lc.ibps.api.base.cache.ICacheKeyGenerator;
import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.api.base.model.User;
import com.lc.ibps.base.core.entity.ResultMessage;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.ArrayUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.ExceptionUtil;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.json.JsonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.web.context.ContextUtil;
import com.lc.ibps.base.web.util.RequestUtil;
import com.lc.ibps.components.upload.model.LocalUploadResult;
import com.lc.ibps.components.upload.util.UploadUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * 文件上传。
 * 
 */
@Controller
@RequestMapping("/components/upload/")
public class UploadController extends GenericUploadController {

	/**
	 * Result codes: 1 when the service stored the file, -1 when it threw (logged, no message set),
	 * 0 when the phone session has no cached user.
	 */
	@RequestMapping("upload")
	@ResponseBody
	public LocalUploadResult upload(@RequestParam("file") MultipartFile file, HttpServletRequest request, HttpServletResponse response) throws Exception {
		LocalUploadResult localUploadResult = new LocalUploadResult();
		Map<String, Object> params = null;
		JSONObject paramJson=RequestUtil.getJSONObject(request, "paramJson");
		// A phone upload names its session through phoneWsId inside paramJson; a null params map
		// means no User is cached under that id, for example because the usePhone entry timed out.
		if(BeanUtils.isNotEmpty(paramJson) && paramJson.optBoolean("phone")){//手机上传
			String phoneWsId=paramJson.getString("phoneWsId");
			params=getUploadParams(request,phoneWsId);
			if (BeanUtils.isEmpty(params)) {
				localUploadResult.setResult(0);
				localUploadResult.setMessage("操作失败，请重新打开页面，扫描二维码");
				return localUploadResult;
			}
		} else {
			params=getUploadParams(request,null);
		}
		// Called only for its side effect of populating uploadService; the returned instance is
		// not used.
		getUploadService();
		FileInfo fileInfo = null;
		try {
			// Set after getUploadParams merged paramJson, so these two values from the multipart
			// part replace any same-named keys the client sent.
			params.put("originalFilename", file.getOriginalFilename());
			params.put("fileSize", file.getSize());
			fileInfo = this.uploadService.uploadFile(file.getInputStream(), params);
			localUploadResult.setResult(1);
		} catch (Exception e) {
			localUploadResult.setResult(-1);
			logger.error(e.getMessage(), e);
		}
		if(fileInfo != null) {
			// 不返回二进制
			fileInfo.setFileBytes(null);
		}
		// On failure fileInfo is still null, so the client gets result -1 with no file info.
		localUploadResult.setFileInfo(fileInfo);
		return localUploadResult;
	}

	/**
	 * Returns null only when phoneWsId is given and no User is cached for it. Otherwise uploadType
	 * defaults to "file" and isChunk to true.
	 */
	private Map<String, Object> getUploadParams(HttpServletRequest request,String phoneWsId){
		String uploadType = RequestUtil.getString(request, "uploadType", "file");
		String paramJson=RequestUtil.getString(request, "paramJson");

		String fileMd5 = RequestUtil.getString(request, "fileMd5");
		Boolean isChunk = RequestUtil.getBoolean(request, "isChunk", true);
		String chunk = RequestUtil.getString(request, "chunk");
		String chunkSize = RequestUtil.getString(request, "chunkSize");

		Map<String, Object> params = new HashMap<>();
		params.put("uploadType", uploadType);
		params.put("fileMd5", fileMd5);
		params.put("isChunk", isChunk);
		params.put("chunk", chunk);
		params.put("chunkSize", chunkSize);
		
		// Without a phone id the uploader is the user in the current request context.
		if(StringUtil.isEmpty(phoneWsId)){//校验是否是扫码操作
			params.put("curUserId",ContextUtil.getCurrentUser().getUserId());
			params.put("curAccount",ContextUtil.getCurrentUser().getAccount());
			params.put("curUserName",ContextUtil.getCurrentUser().getFullname());
		}else{
			ICache<User> cache = AppUtil.getBean(ICache.class);
			ICacheKeyGenerator cacheKeyGenerator = AppUtil.getBean(ICacheKeyGenerator.class);
			// The key comes from the same generator usePhone uses when storing the phone entry, so
			// identical ids map to identical keys.
			CacheKey cacheKeyVo = cacheKeyGenerator.generate(phoneWsId);
			User user=cache.getByKey(cacheKeyVo.getKey());
			if(BeanUtils.isEmpty(user)) {
				return null;
			}
			params.put("curUserId",user.getUserId());
			params.put("curAccount",user.getAccount());
			params.put("curUserName",user.getFullname());
			
		}
		
		// paramJson is merged last, so its keys overwrite uploadType, fileMd5, chunk and the
		// others. For example, {"chunk":"3","curUserId":"x"} sets chunk to "3" while curUserId
		// keeps the resolved user's id.
		if(StringUtil.isNotEmpty(paramJson)) {
			// 合并请求中的附加参数
			try {
				Map<String, Object> m = JsonUtil.getMapFromJson(paramJson);
				if(BeanUtils.isNotEmpty(m)) {
					// 上传人不可由附加参数覆盖
					m.keySet().removeAll(Arrays.asList("curUserId", "curAccount", "curUserName"));
					// Paramjson that fails to parse leaves the map without its extra keys, and the
					// exception is swallowed.
					params.putAll(m);
				}
			} catch (Exception e) {
			}
		}
		return params;
	}

	@RequestMapping("checkMd5")
	public void checkMd5(HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.debug("", ContextUtil.getCurrentUser());
		getUploadService();
		String fileMd5 = RequestUtil.getString(request, "fileMd5");
		boolean isExists = this.uploadService.checkMd5(fileMd5);
		ResultMessage resultMessage = new ResultMessage(isExists ? 1 : 0);
		writeResultMessage(response.getWriter(), resultMessage);
	}

	@RequestMapping("checkChunk")
	public void checkChunk(HttpServletRequest request, HttpServletResponse response) throws Exception {
		getUploadService();
		// Unlike upload, phoneWsId is read as a plain request parameter. When no User is cached
		// under it, getUploadParams yields null and that null is what the service receives.
		String phoneWsId=RequestUtil.getString(request, "phoneWsId");
		boolean isExists=this.uploadService.checkChunk(getUploadParams(request,phoneWsId));
		ResultMessage resultMessage = new ResultMessage(isExists ? 1 : 0);
		writeResultMessage(response.getWriter(), resultMessage);
	}

	/**
	 * With fileExists=true the service only records file information for content it already has;
	 * otherwise it assembles the uploaded chunks. Result codes match upload, but a failure also
	 * carries the analysed cause as the message.
	 */
	@RequestMapping("mergeChunks")
	@ResponseBody
	public LocalUploadResult mergeChunks(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String filename = RequestUtil.getString(request, "filename");
		Long fileSize = RequestUtil.getLong(request, "fileSize");
		Boolean fileExists = RequestUtil.getBoolean(request, "fileExists", false);
		String phoneWsId=RequestUtil.getString(request, "phoneWsId");
		Map<String, Object> params = getUploadParams(request,phoneWsId);
		LocalUploadResult localUploadResult = new LocalUploadResult();
		if (params == null) {
			localUploadResult.setResult(0);
			localUploadResult.setMessage("操作失败，请重新打开页面，扫描二维码");
			return localUploadResult;
		}
		// The client-supplied name and size replace any same-named keys merged from paramJson.
		params.put("originalFilename", filename);
		params.put("fileSize", fileSize);
		getUploadService();
		FileInfo fileInfo = null;
		try {
			if(fileExists) {
				// 文件已经存在，只需保存文件信息
				fileInfo = this.uploadService.saveFile(params);
			}else {
				fileInfo = this.uploadService.mergeChunks(params);
			}
			localUploadResult.setResult(1);
		} catch (Exception e) {
			localUploadResult.setResult(-1);
			localUploadResult.setMessage(ExceptionUtil.analysisCause(e));
			logger.error(e.getMessage(), e);
		}
		if(fileInfo != null) {
			// 不返回二进制
			fileInfo.setFileBytes(null);
		}
		localUploadResult.setFileInfo(fileInfo);
		return localUploadResult;
	}

	/**
	 * Nothing is written when the id resolves to no file. An IOException while streaming is logged
	 * as a warning, while other exceptions propagate.
	 */
	@RequestMapping("download")
	public void download(HttpServletRequest request, HttpServletResponse response) throws Exception {
		getUploadService();
		String downloadId = RequestUtil.getString(request, "downloadId");
		FileInfo fileInfo = this.uploadService.downloadFile(downloadId);
		if(BeanUtils.isNotEmpty(fileInfo)) {
			byte[] fileBlob = fileInfo.getFileBytes();
			// The download name is built from the stored file name and extension.
			String fileName = UploadUtil.getFileName(fileInfo.getFileName(), fileInfo.getExt());
			try {
				RequestUtil.downLoadFileByByte(request, response, fileBlob, fileName);
			} catch (IOException ignore) {
				logger.warn(" ignore this exception {} for the moment.", ignore.getMessage());
			}
		}
	}

	/**
	 * 预览。
	 */
	@RequestMapping("preview")
	public void preview(HttpServletRequest request, HttpServletResponse response) throws Exception {
		getUploadService();
		String downloadId = RequestUtil.getString(request, "downloadId");
		FileInfo fileInfo = this.uploadService.downloadFile(downloadId);
		if(BeanUtils.isNotEmpty(fileInfo)) {
			// Only these extensions yield bytes, matched against the stored extension as given.
			// For any other type bytes stays null, the write throws, and the exception is only
			// logged, leaving the body empty.
			String[] images = new String[] { "bmp", "gif", "jpg", "jpeg", "png" };
			byte[] bytes = null;
			// 如果是图片，则返回字节流
			if (ArrayUtil.contains(images, fileInfo.getExt())) {
				bytes = fileInfo.getFileBytes();
			}
			try {
				response.getOutputStream().write(bytes);
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * 找到Ueditor预览文件。
	 */
	@RequestMapping("ueditor/preview")
	public void ueditorPreview(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			getUploadService();
			String imagePath = RequestUtil.getString(request, "imagePath");
			// Drops a query suffix. For example, "upload/a.png?noCache=123" splits on the literal
			// '?' to "upload/a.png". Paths without "noCache" are used unchanged.
			if(StringUtil.isNotEmpty(imagePath) && imagePath.contains("noCache")) {
				imagePath = imagePath.split("\\?")[0];
			}
			// The requested path is turned into an absolute filesystem path by UploadUtil before
			// being read.
			String path = UploadUtil.getAbsolutePath(imagePath);
			byte[] readByte = FileUtil.readByte(path);
			response.getOutputStream().write(readByte);
		}catch(Exception e) {
			// 不阻断
			logger.warn(e.getMessage(), e);
		}
	}

	/**
	 * 找到Ueditor文件后，进行下载。
	 */
	@RequestMapping("ueditor/download")
	public void ueditorDownload(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Any failure, including a missing file, is logged as a warning rather than returned to
		// the client.
		try {
			getUploadService();
			String filePath = RequestUtil.getString(request, "filePath");
			if(StringUtil.isNotEmpty(filePath) && filePath.contains("noCache")) {
				filePath = filePath.split("\\?")[0];
			}
			String path = UploadUtil.getAbsolutePath(filePath);
			byte[] readByte = FileUtil.readByte(path);
			// The absolute path itself is passed as the download file name.
			RequestUtil.downLoadFileByByte(request, response, readByte, path);
		}catch(Exception e) {
			// 不阻断
			logger.warn(e.getMessage(), e);
		}
	}

	/**
	 * 删除。
	 */
	@RequestMapping("delete")
	@ResponseBody
	public void delete(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Starts as failure (0). It becomes 1 after the service deletes every id, or -1 with the
		// analysed cause if it throws. The ids come from a single delimited request parameter.
		ResultMessage resultMessage = new ResultMessage(0, "删除失败！");
		getUploadService();
		String[] deleteIds = RequestUtil.getStringAryByStr(request, "deleteIds");
		try {
			this.uploadService.deleteFile(deleteIds);
			resultMessage.setResult(1);
			resultMessage.setMessage("删除成功！");
		} catch (Exception e) {
			resultMessage.setResult(-1);
			resultMessage.setCause(ExceptionUtil.analysisCause(e));
			logger.error(e.getMessage(), e);
		}
		writeResultMessage(response.getWriter(), resultMessage);
	}

	@RequestMapping("getImage")
	@ResponseBody
	public void getImage(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String fileId = RequestUtil.getString(request, "id");
		getUploadService();
		byte[] bytes = this.uploadService.getFile(fileId);
		// A missing or zero-length file becomes an empty array, so the response has an empty body
		// but still declares image/jpeg.
		if (bytes == null || bytes.length <= 0){
			bytes = "".getBytes();
		}
		response.setContentType("image/jpeg; charset=UTF-8");
		response.getOutputStream().write(bytes);
	}

	@RequestMapping("getFile")
	@ResponseBody
	public void getFile(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String fileId = RequestUtil.getString(request, "id");
		getUploadService();
		byte[] bytes = this.uploadService.getFile(fileId);
		// Same empty-body fallback as getImage, but no content type is set.
		if (bytes == null || bytes.length <= 0){
			bytes = "".getBytes();
		}
		response.getOutputStream().write(bytes);
	}

	/**
	 * 手机端上传
	 */
	@RequestMapping("upload/usePhone")
	public ModelAndView usePhone(HttpServletRequest request,HttpServletResponse response) throws Exception {
		// The PC websocket id must already have a User cached under it; the phone id is a new
		// random UUID handed to the view for its later upload calls.
		String wsId=RequestUtil.getString(request, "wsId");//pc端的websocket通讯id;
		String phoneWsId=UUID.randomUUID().toString();//手机端websocket通讯id;
		//二维码过期时间;默认10分钟
		int qrCodeTimeout=RequestUtil.getInt(request, "qrCodeTimeout");
		// Minutes. A missing or non-positive value falls back to 10, which becomes 10*60*1000 =
		// 600000 ms below. The int product stays in range only up to 35791 minutes.
		qrCodeTimeout=qrCodeTimeout>0?qrCodeTimeout:10;
		ICache<User> cache = AppUtil.getBean(ICache.class);
		ICacheKeyGenerator cacheKeyGenerator = AppUtil.getBean(ICacheKeyGenerator.class);
		CacheKey cacheKeyVo = cacheKeyGenerator.generate(wsId);
		User currentUser=cache.getByKey(cacheKeyVo.getKey());
		// Without a User cached for the PC id the view only receives a failure message.
		if(BeanUtil.isEmpty(currentUser)) {
			return getAutoView().addObject("fail","二维码已失效，请重新扫描");
		}
		//扫码后删除pc添加的cache,添加手机端cache
		cache.delByKey(cacheKeyVo.getKey());
		CacheKey phoneCacheKeyVo = cacheKeyGenerator.generate(phoneWsId);
		cache.add(phoneCacheKeyVo.getKey(),currentUser,qrCodeTimeout*60*1000);
		
		// Client options are forwarded to the view as raw strings, unvalidated, together with both
		// ids.
		return getAutoView().addObject("wsId", wsId)
							.addObject("phoneWsId", phoneWsId)
							.addObject("accept", RequestUtil.getString(request, "accept"))
							.addObject("compress", RequestUtil.getString(request, "compress"))
							.addObject("fileFormates", RequestUtil.getString(request, "fileFormates"))
							.addObject("maxUploadNum", RequestUtil.getString(request, "maxUploadNum"))
							.addObject("maxUploadSize", RequestUtil.getString(request, "maxUploadSize"))
							.addObject("uploadType", RequestUtil.getString(request, "uploadType"));
	}

}
