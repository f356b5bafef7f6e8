/*
 * Disk-backed upload service: file content lives under paths resolved by UploadUtil, while records
 * are kept by the persistence service. In chunk mode uploadFile stores one chunk under a directory
 * named by the file md5; otherwise it writes the whole file, computes its md5 and saves the
 * record. For chunked uploads, mergeChunks concatenates the chunks in numeric order into the final
 * path and saves the record. getFileInfo builds each final path from params and the current user,
 * and deletion removes the physical file before the record.
 */
package com.lc.ibps.components.upload.impl;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.components.upload.constants.SaveType;
import com.lc.ibps.components.upload.util.UploadUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

public class UploadServiceDiskImpl<T extends FileInfo> extends AbstractUploadService<T> {
	
	/**
	 * When absent or when no user is logged in, no user fields are added to params.
	 */
	@Resource
	private CurrentContext currentContext;

	public String getSaveType() {
		return SaveType.disk.name();
	}
	
	/**
	 * 注意： 
	 * 断点续传上传：params中有fileMd5和chunk，只保存分片
	 * 单文件上传：其他情况，若params中有fileId则先删除原文件，保存后直接入库
	 * 
	 */
	@Override
	public T uploadFile(InputStream is, Map<String, Object> params) throws Exception {
		
		T fileInfo = fileInfoPersistenceService.initFileInfo();
		
		Object fileMd5 = params.get("fileMd5");
		Object chunk = params.get("chunk");
		
		// 断点续传上传
		if(BeanUtils.isNotEmpty(fileMd5) && BeanUtils.isNotEmpty(chunk)){
			saveFileData(is,fileMd5.toString(),chunk.toString());
		}else {// 单文件上传
			// With fileId the existing record is loaded and its old physical file deleted before a
			// new path is assigned, so the old content is gone even if the later write fails.
			if(BeanUtils.isNotEmpty(params.get("fileId"))){
				String fileId = (String)params.get("fileId");
				fileInfo = fileInfoPersistenceService.getLocalUpload(fileId);
				// 删除文件
				if(BeanUtils.isNotEmpty(fileInfo)){
					deletePhysicalFile(fileInfo.getFilePath());
				}
			}
			fileInfo = getFileInfo(fileInfo, params);
			saveFileData(is,UploadUtil.getAbsolutePath(fileInfo.getFilePath()));
			// 生成MD5,文件没有变化多次上传是一样的MD5
			fileInfo.setMd5(EncryptUtil.encryptFileMd5(UploadUtil.getAbsolutePath(fileInfo.getFilePath())));
			
			// 单文件上传直接入库
			fileInfo = fileInfoPersistenceService.save(fileInfo, params);
		}
		
		return fileInfo;
	}
	

	/**
	 * 保存文件数据到指定路径
	 * @param is
	 * @param saveFilePath
	 * @throws IOException
	 */
	private void saveFileData(InputStream is, String saveFilePath) throws IOException {
		FileUtil.createFolderFile(saveFilePath);
		FileUtil.writeFile(saveFilePath, is);
	}

	/**
	 * 保存分片文件数据
	 * @param is
	 * @param fileMd5
	 * @param chunk
	 * @throws IOException
	 */
	private void saveFileData(InputStream is, String fileMd5, String chunk) throws IOException {
		// 保存文件
		saveFileData(is,getFileChunkPath(fileMd5,chunk));
	}
	
	/**
	 * 获取分片存放路径
	 * @param fileMd5
	 * @param chunk
	 * @return
	 */
	private String getFileChunkPath(String fileMd5, String chunk) {
		// A separator or "."/".." in fileMd5 or chunk throws, keeping each part one path segment;
		// null selects the md5 directory.
		if (!isPathSegment(fileMd5) || !isPathSegment(chunk)) {
			throw new IllegalArgumentException("非法的分片参数");
		}
		// 分片路径
		return UploadUtil.getAbsolutePath(new String[] { fileMd5, chunk });
	}

	private static boolean isPathSegment(String name) {
		return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !".".equals(name) && !"..".equals(name));
	}
	
	private String getSaveRelativeFilePath(Map<String, Object> params) {
		// The user id, account and name are written into the caller's params, so they stay there
		// and are also passed on to save; uploadType defaults to "file".
		if(currentContext != null && BeanUtils.isNotEmpty(currentContext.getCurrentUser())){
			params.put("curUserId", currentContext.getCurrentUser().getUserId());
			params.put("curAccount", currentContext.getCurrentUser().getAccount());
			params.put("curUserName", currentContext.getCurrentUser().getFullname());
		} 
		params.put("uploadType", UploadUtil.getString(params, "uploadType", "file"));
		return UploadUtil.getRelativeDirPath(params); 
	}
	
	/**
	 * 获取fileInfo基本信息
	 * @param params
	 * 			文件上传参数
	 * @return
	 */
	private T getFileInfo(T fileInfo, Map<String, Object> params) throws Exception{
		fileInfo = UploadUtil.getFileInfo(fileInfo, params);
		// The stored path is relative: the directory from params plus a generated file name,
		// resolved to an absolute path only when reading or writing.
		fileInfo.setFilePath(getSaveRelativeFilePath(params) + File.separator + UploadUtil.generateFileName(fileInfo));
		return fileInfo;
	}
	
	private void deletePhysicalFile(String path){
		String filePath = UploadUtil.getAbsolutePath(path);
		FileUtil.deleteFile(filePath);
	}

	@Override
	public void deleteFile(String[] deleteIds) throws Exception {
		FileInfo fileInfo;
		// Ids without a record are logged and skipped; for the others the physical file is removed
		// before the record.
		for(int i = 0; i < deleteIds.length; i++){
			String deleteId = deleteIds[i];
			fileInfo = fileInfoPersistenceService.getLocalUpload(deleteId);
			if(BeanUtils.isEmpty(fileInfo)){
				logger.warn("根据主键Id："+deleteId+",获取不到对应的实体");
				continue;
			}
			deletePhysicalFile(fileInfo.getFilePath());
			fileInfoPersistenceService.deleteInfo(deleteId);
		}
	}
	
	@Override
	public T downloadFile(String downloadId) throws Exception {
		T localUpload = fileInfoPersistenceService.getLocalUpload(downloadId);
		// A missing record throws instead of returning empty, so getFile's empty-array branch is
		// not reached through this class.
		if(BeanUtils.isEmpty(localUpload)){
			throw new Exception("根据主键Id："+downloadId+",获取不到对应的实体");
		}
		String filePath = UploadUtil.getAbsolutePath(localUpload.getFilePath());
		byte[] readByte = FileUtil.readByte(filePath);
		localUpload.setFileBytes(readByte);
		return localUpload;
	}
	
	@Override
	public boolean checkChunk(Map<String, Object> params) {
		String chunk = (String) params.get("chunk");
		String fileMd5 = (String) params.get("fileMd5");
		String chunkSize = (String) params.get("chunkSize");
		
		File checkFile = new File(getFileChunkPath(fileMd5, chunk));
		// Returns true when the chunk must be sent again, e.g. a missing file or 4096 bytes on
		// disk against chunkSize "8192"; a non-numeric chunkSize throws NumberFormatException.
		if(!checkFile.exists() || !(checkFile.length() == Integer.parseInt(chunkSize))){
			return true;
		}
		
		return false;
	}
	
	@Override
	public T mergeChunks(Map<String, Object> params) throws Exception {
		
		String fileMd5 = (String) params.get("fileMd5");
		
		String fileChunkPath = getFileChunkPath(fileMd5, null);
		File f = new File(fileChunkPath);
		// listFiles gives null for a missing md5 directory; subfolders are excluded so only chunk
		// files are merged.
		File[] fileArray = f.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) { //不接受子文件夹
				if (pathname.isDirectory()) {   
					return false;
				}
				return true;
			}
		});
		
		// fileInfo基本信息
		T fileInfo = getFileInfo(params);
		// With no chunk files the record with its computed path is returned unsaved and no output
		// file is created.
		if(fileArray == null || fileArray.length == 0){
			return fileInfo;
		}
		
		//转成集合，便于排序
		List<File> fileList = new ArrayList<File>(Arrays.asList(fileArray));
		 Collections.sort(fileList, new Comparator<File>() {
			
			@Override
			public int compare(File o1, File o2) {
				// Numeric comparison puts "2" before "10"; a chunk file with a non-numeric name
				// throws NumberFormatException.
				if (Integer.parseInt(o1.getName()) < Integer.parseInt(o2.getName())) {
					return -1;
				}
				return 1;
			}
		});
		
		// 合并文件
		FileChannel outChannel = null;
		FileChannel inChannel = null;
		try {
			String outFilePath = UploadUtil.getAbsolutePath(fileInfo.getFilePath());
			//创建合并后的文件  
			File outputFile = new File(outFilePath);
			// Parent folders are created first; an existing file at that path is truncated when
			// the output stream opens.
			FileUtil.createFolderFile(outFilePath);
			outputFile.createNewFile();  
			outChannel = new FileOutputStream(outputFile).getChannel();
			
			for(File file: fileList){
				try {
					inChannel = new FileInputStream(file).getChannel();
					// Each chunk is appended at the output channel's current position, so the
					// merged order follows the sorted list.
					inChannel.transferTo(0, inChannel.size(), outChannel);
				}catch (Exception e) {
					throw new Exception(e);
				}finally {
					if(inChannel != null){
						inChannel.close();
					}
				}
				// 删除块文件
				file.delete();
			}
		}catch (Exception e) {
			// Failures from the inner loop arrive already wrapped and are wrapped once more here.
			throw new Exception(e);
		}finally {
			// inChannel may already be closed by the inner finally; closing a FileChannel again
			// has no effect.
			if (inChannel != null) {  
				inChannel.close();  
			}  
			if (outChannel != null) {  
				outChannel.close();  
			}  
		}
		
		// The md5 directory is deleted after its chunks, since File.delete fails on a non-empty
		// directory.
		if(f.isDirectory() && f.exists()){
			f.delete();
		}
		
		// 入库
		return fileInfoPersistenceService.save(fileInfo, params);
	}
	
	/**
	 * 获取fileInfo基本信息
	 * @param params
	 * 			文件上传参数
	 * @return
	 */
	private T getFileInfo(Map<String, Object> params) throws Exception{
		T fileInfo = fileInfoPersistenceService.initFileInfo();
		return getFileInfo(fileInfo, params);
	}
	
	@Override
	public T saveFile(Map<String, Object> params) throws Exception {
		String fileMd5 = (String) params.get("fileMd5");
		// fileInfo基本信息
		T fileInfo = getFileInfo(params);
		
		T oldFileInfo = fileInfoPersistenceService.getByMd5(fileMd5);
		// oldFileInfo must be non-null. Duplicating gives the new record its own copy at its new
		// path. Otherwise both records point at the old file, so deleting either record removes
		// the shared file.
		if(isDuplicate()){
			transferTo(fileInfo,oldFileInfo);
		}else {
			fileInfo.setFilePath(oldFileInfo.getFilePath());
		}
		
		return fileInfoPersistenceService.save(fileInfo, params);
	}
	
	/**
	 * 将已有文件（oldFileInfo）的内容复制到新文件（fileInfo）的存放路径下，
	 * 原文件不存在时只创建空的目标文件
	 * @param fileInfo
	 * @param oldFileInfo
	 * @throws Exception
	 */
	private void transferTo(FileInfo fileInfo, FileInfo oldFileInfo) throws Exception{
		FileChannel outChannel = null;
		FileChannel inChannel = null;
		try {
			String outFilePath = UploadUtil.getAbsolutePath(fileInfo.getFilePath());
			//创建目标文件  
			File outputFile = new File(outFilePath);
			FileUtil.createFolderFile(outFilePath);
			outputFile.createNewFile();  
			outChannel = new FileOutputStream(outputFile).getChannel();
			
			File inFile = new File(UploadUtil.getAbsolutePath(oldFileInfo.getFilePath()));
			// Returning here still runs the finally block, which closes the output channel.
			if(!inFile.exists()){
				return;
			}
			inChannel = new FileInputStream(inFile).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}catch (Exception e) {
			logger.error(e.getMessage(),e);
			throw new Exception(e);
		}finally {
			if (inChannel != null) {  
				inChannel.close();  
			}  
			if (outChannel != null) {  
				outChannel.close();  
			}  
		}
	}

	@Override
	public boolean checkFileExists(FileInfo fileInfo) {
		// A record counts only if its file is still present at the resolved path, so checkMd5
		// returns false once the file is gone from disk.
		File file = new File(UploadUtil.getAbsolutePath(fileInfo.getFilePath()));
		if(file.exists()){
			return true;
		}
		return false;
	}
}
