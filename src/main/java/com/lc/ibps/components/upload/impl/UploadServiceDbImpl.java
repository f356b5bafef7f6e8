/*
 * Database-backed upload service. Chunks are first written as files under a directory named by the
 * file md5, and getFileChunkPath gives that same layout to upload, check and merge. mergeChunks
 * reads the chunks in numeric order into memory, sets the bytes on a new record and saves it
 * through the persistence service. Deletion and download go straight to the persistence service.
 */
package com.lc.ibps.components.upload.impl;

import com.lc.ibps.api.base.file.FileInfo;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.components.upload.constants.SaveType;
import com.lc.ibps.components.upload.exception.UploadException;
import com.lc.ibps.components.upload.util.UploadUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 描述：上传服务类
 * </pre>
 */
public class UploadServiceDbImpl<T extends FileInfo> extends AbstractUploadService<T> {

	public String getSaveType() {
		return SaveType.db.name();
	}

	@Override
	public T uploadFile(InputStream is, Map<String, Object> params) throws Exception {
		// The returned record is freshly initialized and not saved; chunk content reaches the
		// database only when mergeChunks runs.
		T fileInfo = fileInfoPersistenceService.initFileInfo();
		
		String fileMd5 = (String) params.get("fileMd5");
		String chunk = (String) params.get("chunk");
		
		saveFileData(is,fileMd5,chunk);
		
		return fileInfo;
	}

	/**
	 * 将分片内容保存到分片文件中
	 * @param is
	 * @param fileMd5
	 * @param chunk
	 * @throws IOException
	 */
	private void saveFileData(InputStream is, String fileMd5, String chunk) throws IOException {
		String saveFilePath = getFileChunkPath(fileMd5, chunk);
		FileUtil.createFolderFile(saveFilePath);
		FileUtil.writeFile(saveFilePath, is);
	}

	/**
	 * 获取分片存放路径
	 * @param fileMd5
	 * @param chunk
	 * @return
	 */
	private String getFileChunkPath(String fileMd5, String chunk) {
		// Each part must be a single path segment, so "../x" or "a\b" throws
		// IllegalArgumentException. Null passes, which mergeChunks uses to get the md5 directory
		// itself.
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

	@Override
	public void deleteFile(String[] deleteIds) throws Exception {
		// A null or empty id array is rejected before any record is touched.
		if(BeanUtils.isEmpty(deleteIds)){
			throw new UploadException("未获取要删除的文件");
		}
		for(int i = 0; i < deleteIds.length; i++){
			fileInfoPersistenceService.deleteInfo(deleteIds[i]);
		}
	}
	
	@Override
	public T downloadFile(String downloadId) throws Exception {
		return fileInfoPersistenceService.getLocalUpload(downloadId);
	}
	
	@Override
	public boolean checkChunk(Map<String, Object> params) {
		String chunk = (String) params.get("chunk");
		String fileMd5 = (String) params.get("fileMd5");
		String chunkSize = (String) params.get("chunkSize");
		
		File checkFile = new File(getFileChunkPath(fileMd5, chunk));
		// True means the chunk still has to be sent: it is absent or its length differs, e.g. 3000
		// bytes on disk against chunkSize "5242880". A missing or non-numeric chunkSize makes
		// parseInt throw NumberFormatException.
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
		// listFiles returns null when the md5 directory does not exist; subfolders are skipped so
		// only chunk files are merged.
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
		// With no chunk files the record is returned without bytes and without being saved.
		if(fileArray == null || fileArray.length == 0){
			return fileInfo;
		}
		
		//转成集合，便于排序
		List<File> fileList = new ArrayList<File>(Arrays.asList(fileArray));
		 Collections.sort(fileList, new Comparator<File>() {
			
			@Override
			public int compare(File o1, File o2) {
				// Names are compared as integers so "10" sorts after "2", which string order would
				// reverse; a non-numeric name throws NumberFormatException.
				if (Integer.parseInt(o1.getName()) < Integer.parseInt(o2.getName())) {
					return -1;
				}
				return 1;
			}
		});
		 
		ByteArrayOutputStream baos = new ByteArrayOutputStream();  
		 
		
		FileInputStream fis = null;
		for(File file: fileList){
			try {
				fis = new FileInputStream(file);
				byte[] b = new byte[1024];
				int n;
				while ((n = fis.read(b)) != -1) {
					baos.write(b, 0, n);
				}
				
			} finally {
				if(fis != null){
					fis.close();
				}
			}
			// 删除块文件
			file.delete();
		}
		
		// All chunks are concatenated in memory, so the whole file is held as one byte array
		// before saving.
		fileInfo.setFileBytes(baos.toByteArray());
		
		// The md5 directory is removed after its chunks, since File.delete fails on a non-empty
		// directory.
		if(f.isDirectory() && f.exists()){
			f.delete();
		}
		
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
		fileInfo = UploadUtil.getFileInfo(fileInfo, params, null);
		return fileInfo;
	}
	
	@Override
	public T saveFile(Map<String, Object> params) throws Exception {
		String fileMd5 = (String) params.get("fileMd5");
		// fileInfo基本信息
		T fileInfo = getFileInfo(params);
		
		T oldFileInfo = fileInfoPersistenceService.getByMd5(fileMd5);
		// oldFileInfo must be non-null here, so a record with this fileMd5 must already exist.
		// Duplicating copies its bytes; otherwise the new record stores the old record's id in its
		// file path field.
		if(isDuplicate()){
			fileInfo.setFileBytes(oldFileInfo.getFileBytes());
		}else {
			fileInfo.setFilePath(oldFileInfo.getId());
		}
		
		
		return fileInfoPersistenceService.save(fileInfo, params);
	}

	/**
	 * Records are found in the database itself, so an md5 match counts as existing content.
	 */
	@Override
	public boolean checkFileExists(FileInfo fileInfo) {
		// 数据库检测存在则是有效的
		return true;
	}

}
