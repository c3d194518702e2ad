/*
 * Gathers, moves and uploads scan-task data by combining three sources: the scanning device
 * reached over HTTP through ScanApiClient, the local SQLite tables reached through DbUtils, and
 * the app folders named by FileManager. checkDeviceVersion compares the device firmware with the
 * stored OTA row. renameNewRegion moves a scan folder, rewrites its result.json and task_info row,
 * then tells the device about the new id. collectTaskInfomations copies a task's device files,
 * images, logs and customer files into a cache folder, which uploadTaskInfomations zips, uploads
 * and reports as an issue. getUniqueId keeps one timestamp per unreId in id_info, so folder names
 * and suffixes built from it stay stable across calls. Device calls made on the main thread are
 * sent to TaskExecutor and waited on with future.get(); calls from other threads run inline.
 */
package app.tasks;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.blankj.utilcode.util.FileUtils;
import com.lorratro.lib.api.common.OTAInfo;
import com.lorratro.lib.api.common.UnreDeviceInfo;
import com.lorratro.lib.api.common.UnreException;
import com.lorratro.lib.api.common.UnreMeasurementRegion;
import com.lorratro.lib.api.common.UpgradeInfo;
import com.lorratro.lib.api.common.outdata.ScanResult;
import com.lorratro.lib.http.consts.BitmapInfo;
import com.lorratro.lib.http.consts.DownLoadFileInfo;
import com.lorratro.lib.http.consts.HttpResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import app.aliyun.StationUtils;
import app.cloud.request.CloudRequest;
import app.cloud.request.HttpPostUtils;
import app.cloud.request.ScanApiClient;
import app.config.AppConfig;
import app.database.DbUtils;
import app.file.FileManager;
import app.logging.UclLog;

import okhttp3.Response;
import okhttp3.FormBody;

/**
 * Every member is static, so callers use the class directly and never need an instance.
 */
public class UnreTools {

	// unreId -> "finish" or "cancel", the first match outcome recorded for the task.
	public static Map<String,String> matchStates=new TreeMap<String, String>();
	public static Object lock = new Object(); 
	
	/**
	 * 检查设备版本号
	 */
	public static UpgradeInfo checkDeviceVersion() {
		// The result combines the device's reported Version with the first row of ota_sw_versions.
		// isMatch ends up false only when both versions are present, the device version is not a
		// beta, the two strings differ, and the stored build number is larger than the device's.
		UclLog.info("UnreTools","[checkDeviceVersion] start");
		
		HttpResult<UnreDeviceInfo> deviceResult = null;
		try {
			// The request moves to a TaskExecutor thread so it does not run on the main thread,
			// but future.get() still blocks the caller until it completes.
			if (isMainThread()) {
				UclLog.info("UnreTools","[checkDeviceVersion] onMainThread");
			Future<HttpResult<UnreDeviceInfo>> future = TaskExecutor.getInstance().submitTask(
					new Callable<HttpResult<UnreDeviceInfo>>() {
		
						@Override
						public HttpResult<UnreDeviceInfo> call() {
							return new ScanApiClient().getDeviceInfo();
						}
		
					});
			deviceResult = future.get();

			} else {
				deviceResult = new ScanApiClient().getDeviceInfo();
			}
		} catch (Exception e) {
			UclLog.error("UnreTools","[checkDeviceVersion] error:" + e.getMessage());
			e.printStackTrace();
		}
		
		

		OTAInfo info = null;
		UclLog.info("tools.db.DBUtils","[getOTAInfo] start");
		// When DbUtils.helper is null the query is skipped, info stays null and latestVersion
		// remains unset.
		if (DbUtils.helper != null) {
			String sql = "select * from ota_sw_versions";
			try {
				Cursor cursor = DbUtils.readDb.rawQuery(sql, new String[0]);
				// Only the first row is read; any further rows in ota_sw_versions are ignored.
				if (cursor.getCount() != 0 && cursor.moveToFirst()) {
					info = new OTAInfo();
					info.sw_version_id = cursor.getInt(cursor.getColumnIndex("sw_version_id"));
					info.sw_version_no = cursor.getString(cursor.getColumnIndex("sw_version_no"));
					info.mcu_version_no = cursor.getString(cursor.getColumnIndex("mcu_version_no"));
					info.check_value = cursor.getInt(cursor.getColumnIndex("check_value"));
					info.release_notes = cursor.getString(cursor.getColumnIndex("release_notes"));
					info.release_time = cursor.getString(cursor.getColumnIndex("release_time"));
					info.force_upgrade = cursor.getInt(cursor.getColumnIndex("force_upgrade"));
					info.download_url = cursor.getString(cursor.getColumnIndex("download_url"));
					info.size = cursor.getString(cursor.getColumnIndex("size"));
					info.state = cursor.getInt(cursor.getColumnIndex("state"));
					info.release_type = cursor.getInt(cursor.getColumnIndex("release_type"));
					info.where_used = cursor.getString(cursor.getColumnIndex("where_used"));
					info.specified_customers = cursor.getString(cursor.getColumnIndex("specified_customers"));
					info.specified_devices = cursor.getString(cursor.getColumnIndex("specified_devices"));
					info.specified_sw_versions = cursor.getString(cursor.getColumnIndex("specified_sw_versions"));
					info.distribution_channel = cursor.getString(cursor.getColumnIndex("distribution_channel"));
					info.specified_mcu_versions = cursor.getString(cursor.getColumnIndex("specified_mcu_versions"));
				}
				cursor.close();
			} catch (Exception e) {
				UclLog.error("tools.db.DBUtils","[getOTAInfo] sql:" + sql);
				UclLog.error("tools.db.DBUtils","[getOTAInfo] error:" + e.getMessage());
				e.printStackTrace();
			}
		}
		UpgradeInfo upgradeInfo = new UpgradeInfo();

		if (info != null) {
			upgradeInfo.latestVersion = info.sw_version_no;
			// force_upgrade is stored as an int, and only the value 1 counts as a forced upgrade.
			upgradeInfo.isForceUpgrade = (info.force_upgrade == 1);
			upgradeInfo.releaseNotes = info.release_notes;
			upgradeInfo.releaseTime = info.release_time;
		}

		if (deviceResult != null && deviceResult.getResult()) {
			upgradeInfo.deviceVersion = deviceResult.getData().Version;
		}
		UclLog.info("UnreTools","[checkDeviceVersion] latestVersion:" + upgradeInfo.latestVersion);
		UclLog.info("UnreTools","[checkDeviceVersion] deviceVersion:" + upgradeInfo.deviceVersion);
		
		// Missing either version counts as a match, so an unreachable device or an empty OTA table
		// never reports that an upgrade is needed.
		if (upgradeInfo.latestVersion == null || upgradeInfo.deviceVersion == null){
			upgradeInfo.isMatch =true;
			return upgradeInfo;
		}
			
		// Any device version containing "beta" anywhere is treated as matching, whatever the
		// stored version is.
		if (upgradeInfo.deviceVersion.contains("beta")) {
			UclLog.info("UnreTools","[checkDeviceVersion] beta version");
			upgradeInfo.isMatch =true;
			return upgradeInfo;
		}

		if (upgradeInfo.latestVersion.equals(upgradeInfo.deviceVersion)){
			upgradeInfo.isMatch =true;
			return upgradeInfo;
		}

		try {
			// Both strings are split on underscores, the fourth piece is split on dots, and only
			// its last number is compared. For example, "a_b_c_1.0.12" against "a_b_c_1.0.9" gives
			// 12 against 9. A string with fewer than four pieces, or a non-numeric last number,
			// throws and ends in the catch below.
			String[] sequence_latest = upgradeInfo.latestVersion.split("[_]");
			String[] sequence_device = upgradeInfo.deviceVersion.split("[_]");

			String[] list_latest = sequence_latest[3].split("[.]");
			String[] list_device = sequence_device[3].split("[.]");

			int latest = Integer.parseInt(list_latest[list_latest.length - 1]);
			int device = Integer.parseInt(list_device[list_device.length - 1]);
			UclLog.info("UnreTools","[checkDeviceVersion] sequence_last:" + latest);
			UclLog.info("UnreTools","[checkDeviceVersion] sequence_device:" + device);

			// An equal or smaller stored number is a match. Because only the last number counts,
			// "x_x_x_1.1.3" against "x_x_x_1.0.9" compares 3 with 9 and matches.
			if (latest <= device) {
				upgradeInfo.isMatch = true;
				return upgradeInfo;
			} 
			upgradeInfo.isMatch = false;

		} catch (Exception e) {
			UclLog.error("UnreTools","[checkDeviceVersion] exception:" + e.getMessage());
			UclLog.info("UnreTools","[checkDeviceVersion] 版本号不符合标准规定格式");
			// An unparsable version is reported as a match rather than as an upgrade.
			upgradeInfo.isMatch =true;
		}
		
		return upgradeInfo;
	}

	/**
	 * 重命名扫描路径
	 * 
	 * @param oldRegion
	 * @param newRegion
	 */
	public static ScanResult renameNewRegion(UnreMeasurementRegion oldRegion, UnreMeasurementRegion newRegion) {

		// Scan folders live at rootDir/stageId/scans/unreId, so a new stage or a new unreId both
		// produce a different folder.
		String oldPath = FileManager.rootDir + "/" + oldRegion.stageId + "/scans/" + oldRegion.unreId;
		String newPath = FileManager.rootDir + "/" + newRegion.stageId + "/scans/" + newRegion.unreId;
		UclLog.info("UnreTools","[renameNewRegion] oldPath:" + oldPath);
		UclLog.info("UnreTools","[renameNewRegion] newPath:" + newPath);

		ScanResult newResult = null;

		File file = new File(oldPath);
		if (file.exists()) {
			// The new stage's scans directory is created first because File.renameTo does not
			// create missing parent directories.
			new File(newPath).getParentFile().mkdirs();
			file.renameTo(new File(newPath));

			// resultPath points inside the new folder, so result.json is read after the move.
			final String resultPath = newPath + "/result.json";
			String jsonResult = FileManager.readFileString(resultPath);

			newResult = JSON.parseObject(jsonResult, ScanResult.class);

			newResult.unreTaskId = newRegion.unreId;
			newResult.pointId =  newRegion.pointId;
			// getUniqueId inserts a fresh timestamp for an id that has none, so from here on the
			// new unreId and the mergeId have stable timestamps in id_info.
			newResult.taskTimestamp = getUniqueId(newResult.unreTaskId);
			newResult.mergeTimestamp = getUniqueId(newResult.mergeId);

			// Each recorded file keeps only its name and is re-rooted under the new folder. For
			// example, ".../scans/old/a.jpg" becomes newPath + "/a.jpg".
			for (int i = 0; i < newResult.files.size(); i++) {
				File file_trans = new File(newResult.files.get(i).path);
				newResult.files.get(i).path = newPath + "/" + file_trans.getName();
			}

			// The file is written before the ids get their suffix. The stored JSON keeps the plain
			// ids, while the returned object carries "id_" plus the stored timestamp, for example
			// "abc_" followed by the getUniqueId value for "abc".
			FileManager.writeFile(JSON.toJSONString(newResult), resultPath);

			newResult.unreTaskId = newResult.unreTaskId + "_" + getUniqueId(newResult.unreTaskId);
			newResult.mergeId = newResult.mergeId + "_" + getUniqueId(newResult.mergeId);

			String oldUnreId = oldRegion.unreId;
			String newUnreId = newRegion.unreId;
			String newPointID = newRegion.pointId;

			UclLog.info("tools.db.DBUtils","[replaceTask] oldUnreId:" + oldUnreId);
			UclLog.info("tools.db.DBUtils","[replaceTask] newUnreId:" + newUnreId);
			UclLog.info("tools.db.DBUtils","[replaceTask] newPointID:" + newPointID);

			// Repoints the task_info row keyed by the old unreId to the new unreId and pointId. A
			// SQL failure is only logged.
			if (DbUtils.helper != null) {
				String sql = null;
				try {
					sql = "update task_info set unreId = ?,pointId = ? where unreId = ?";
					DbUtils.writeDb.execSQL(sql, new Object[] { String.valueOf(newUnreId),
							String.valueOf(newPointID), String.valueOf(oldUnreId) });

				} catch (Exception e) {
					UclLog.error("tools.db.DBUtils","[replaceTask] sql:" + sql);
					UclLog.error("tools.db.DBUtils","[replaceTask] error:" + e.getMessage());
					e.printStackTrace();
				}
			}
		} else {
			UclLog.info("UnreTools","[renameNewRegion] path not exist:" + oldPath);
		}

		// The device is told about the new id whether or not the local folder existed. Its answer
		// is only logged and does not change the return value.
		HttpResult<String> result = null;
		try {
			if (isMainThread()) {
				UclLog.info("UnreTools","[renameNewRegion] onMainThread");
			Future<HttpResult<String>> future = TaskExecutor.getInstance().submitTask(
					new Callable<HttpResult<String>>() {
	
						@Override
						public HttpResult<String> call() {
							return new ScanApiClient().updateTaskId(oldRegion.unreId, newRegion.unreId);
						}
	
					});
			result = future.get();

			} else {
				result = new ScanApiClient().updateTaskId(oldRegion.unreId, newRegion.unreId);
			}
		} catch (Exception e) {
			UclLog.error("UnreTools","[renameNewRegion] error:" + e.getMessage());
			e.printStackTrace();
		}

		if (result != null) {
			UclLog.info("UnreTools","[renameNewRegion] result:" + JSON.toJSONString(result));
		}

		// Null when the old folder did not exist, even if the device update succeeded.
		return newResult;
	}

	/**
	 * 将请求的回调 收到的流写入文件.
	 * 
	 * @param response
	 * @param outPath
	 * @return 下载文件信息，issuccess 表示是否写入成功
	 */
	public static  DownLoadFileInfo writeFileByResponse(Response response, String outPath) {
		UclLog.info("UnreTools","[writeFileByResponse] outpath:" + outPath);
		// Copies the response body to outPath in 2048-byte chunks, replacing any existing file.
		// issuccess is the only field this method sets on the returned info, and the finally block
		// closes both streams once the return value is chosen.
		InputStream inputStream = response.body().byteStream();
		FileOutputStream outputStream = null;
		File file = new File(outPath);
		int len = 0;
		byte[] buf = new byte[2048];
		//记录下载文件数据信息
		DownLoadFileInfo downLoadFileInfo = new DownLoadFileInfo();
		try {
			outputStream = new FileOutputStream(file);
			while ((len = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
			}
			UclLog.info("UnreTools","[writeFileByResponse] success");
			downLoadFileInfo.issuccess = true;
			return downLoadFileInfo;
		} catch (Exception e) {
			UclLog.error("UnreTools","[writeFileByResponse] error:" + e.getMessage());
			e.printStackTrace();
			downLoadFileInfo.issuccess = false;
			return downLoadFileInfo;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 收集扫描临时文件
	 */
	public static String collectTaskInfomations(String unreId, List<String> customerPaths,
			boolean includeSource,String error) {
		// Builds a folder in cacheDir named unreId_uniqueId and fills it with the task's files. It
		// returns that folder's path, or null when the ptsen lookup fails, the folder cannot be
		// created, or any uncaught exception occurs.
		UclLog.info("UnreTools","[collectTaskInfomations] taskId:" + unreId);

		ScanApiClient scanApiClient = new ScanApiClient();

		try {
			// The device reports where the task's ptsen file is. Every other device file is looked
			// up in the same directory.
			HttpResult<String> httpResult = scanApiClient.getPtsenPath(unreId);
			if (!httpResult.getResult()) {
				UclLog.error("UnreTools","[collectTaskInfomations] getPtsenPath fail:" + httpResult.getReason());
				return null;
			}
			// The folder name reuses the id_info timestamp, so repeated calls for one unreId
			// target the same folder. Any existing copy is deleted first so that stale files do
			// not mix with the new download.
			String createPath = unreId + "_" + getUniqueId(unreId);
			String outPathTask = FileManager.cacheDir + "/" + createPath;

			File fileTask = new File(outPathTask);
			if (fileTask.exists()) {
				FileManager.deleteDir(fileTask);
			}

			if (!FileManager.createDir(fileTask)) {
				UclLog.error("UnreTools","[collectTaskInfomations] " + outPathTask + " create fail");
				return null;
			}

			String ptsen_path = httpResult.getData();
			File ptsenFile = new File(ptsen_path);
			String deviceDir = ptsenFile.getParent();

			// Derived from the ptsen file name. For example, "scan_T7-aipcloud.ptsen" becomes
			// "T7_ruixin.json", which is stored locally as result.json.
			String ruixin_device_path = deviceDir + "/" + ptsenFile.getName().replace("scan_", "").replace("-aipcloud.ptsen", "_ruixin.json");
			String result_out_path = outPathTask + "/result.json";

			String roomcountour_device_path = deviceDir + "/roomcontour.xml";
			String roomcountour_out_path = outPathTask + "/roomcontour.xml";

			String ptsen_out_path = outPathTask + "/" + unreId + ".ptsen";

			String dire_device_path = deviceDir + "/dire.txt";
			String dire_out_path = outPathTask + "/dire.txt";

			String region_device_path = deviceDir + "/region.json";
			String region_out_path = outPathTask + "/region.json";

			String ruler_device_path = deviceDir + "/ruler.json";
			String ruler_out_path = outPathTask + "/ruler.json";

			String standard_device_path = deviceDir + "/standard.json";
			String standard_out_path = outPathTask + "/standard.json";

			String oldids_device_path = deviceDir + "/oldIds.json";
			String oldids_out_path = outPathTask + "/oldIds.json";

			String roomcontour_jpg_device_path = deviceDir + "/roomcontour.jpg";
			String roomcontour_jpg_out_path = outPathTask + "/roomcontour.jpg";

			// The ".ptsen" in the device path becomes ".json". For example,
			// "dir/scan_T7-aipcloud.ptsen" becomes "dir/scan_T7-aipcloud.json", which is saved as
			// temperature.json.
			String ptsen_json_device_path = ptsen_path.replace(".ptsen", ".json");
			String ptsen_json_out_path = outPathTask + "/temperature.json";

			String rescan_old_device_path = deviceDir + "/rescan.old";
			String rescan_old_out_path = outPathTask + "/rescan.old";

			String feature_device_path = deviceDir + "/feature.json";
			String feature_out_path = outPathTask + "/feature.json";

			String ruixin_device_path_bak = deviceDir + "/" 
					+ ptsenFile.getName().replace("scan_", "")
					.replace("-aipcloud.ptsen", "_ruixin.json_bak.json");
			String result_out_path_bak = outPathTask + "/result_bak.json";
			// outPathList and device_path are parallel lists: entry i of device_path is downloaded
			// to entry i of outPathList. Every add must therefore be mirrored in both lists in the
			// same order. With includeSource, the ptsen file and dire.txt take positions 2 and 3
			// in both.
			List<String> outPathList = new ArrayList<String>();
			outPathList.add(result_out_path);
			outPathList.add(roomcountour_out_path);
			if (includeSource) {
				outPathList.add(ptsen_out_path);
			}
			if (includeSource) {
				outPathList.add(dire_out_path);
			}
			outPathList.add(region_out_path);
			outPathList.add(ruler_out_path);
			outPathList.add(standard_out_path);
			outPathList.add(oldids_out_path);
			outPathList.add(roomcontour_jpg_out_path);
			outPathList.add(ptsen_json_out_path);
			outPathList.add(rescan_old_out_path);
			outPathList.add(feature_out_path);
			outPathList.add(result_out_path_bak);

			List<String> device_path = new ArrayList<String>();
			device_path.add(ruixin_device_path);
			device_path.add(roomcountour_device_path);
			if (includeSource) {
				device_path.add(ptsen_path);
			}
			if (includeSource) {
				device_path.add(dire_device_path);
			}
			device_path.add(region_device_path);
			device_path.add(ruler_device_path);
			device_path.add(standard_device_path);
			device_path.add(oldids_device_path);
			device_path.add(roomcontour_jpg_device_path);
			device_path.add(ptsen_json_device_path);
			device_path.add(rescan_old_device_path);
			device_path.add(feature_device_path);
			device_path.add(ruixin_device_path_bak);

			// Pairs appended here are added to both lists in the same step, which keeps the
			// indexes aligned.
			String roomcountour_step1_device_path = deviceDir + "/roomcontour_step1.xml";
			String roomcountour_step1_out_path = outPathTask + "/roomcontour_step1.xml";
			outPathList.add(roomcountour_step1_out_path);
			device_path.add(roomcountour_step1_device_path);

			String match_json_device_path = deviceDir + "/match.json";
			String match_json_out_path = outPathTask + "/match.json";
			outPathList.add(match_json_out_path);
			device_path.add(match_json_device_path);
			
			String subWall_xml_device_path = deviceDir + "/SubWall.xml";
			String subwall_out_path = outPathTask + "/SubWall.xml";
			outPathList.add(subwall_out_path);
			device_path.add(subWall_xml_device_path);

			// A failed download is only logged and the loop goes on, so a missing device file just
			// leaves a gap in the folder.
			for (int i = 0; i < outPathList.size(); i++) {
				UclLog.info("UnreTools","[collectTaskInfomations] device path:" + device_path.get(i));
				UclLog.info("UnreTools","[collectTaskInfomations] out path:" + outPathList.get(i));
				HttpResult<DownLoadFileInfo>  downloadResult = scanApiClient.downloadFile(device_path.get(i), outPathList.get(i));
				if (!downloadResult.getResult()) {
					UclLog.error("UnreTools","[collectTaskInfomations] down load error reason:" + downloadResult.getReason());
				}
			}

			// The downloaded result.json drives the image and bump-map downloads. If it did not
			// arrive, those steps are skipped, but the error text, customer files and logs are
			// still collected.
			String targetTaskPath = outPathTask + "/result.json";
			if (new File(targetTaskPath).exists()) {

				String resultMsg = FileManager.readFileString(targetTaskPath);
				ScanResult result = null;

				try {
					// A parse failure leaves result null, which skips both the image loop and the
					// bump-map loop.
					result = JSON.parseObject(resultMsg, ScanResult.class);
				} catch (Exception e) {
					UclLog.error("UnreTools","[collectTaskInfomations] format result fail");
					e.printStackTrace();
				}

				UclLog.info("UnreTools","[collectTaskInfomations] start downlod jpg");
				if (result != null) {
					if (result.files != null) {
						for (int i = 0; i < result.files.size(); i++) {
							
							// The local image keeps only the device file's name, placed directly
							// in the task folder.
							String localJpgPath = outPathTask + "/" + new File(result.files.get(i).path).getName();
							
							HttpResult<DownLoadFileInfo>  httpJpgResult = scanApiClient.downloadFile(result.files.get(i).path, localJpgPath);
							if (!httpJpgResult.getResult()) {

								UclLog.error("UnreTools","[collectTaskInfomations] down load error:" + result.files.get(i).path);
								UclLog.error("UnreTools","[collectTaskInfomations] down load error reason:" + httpJpgResult.getReason());
							}else {
								// Width and height are taken only when the download returns a
								// BitmapInfo; other info types leave the entry unchanged.
								if(httpJpgResult.getData().info instanceof BitmapInfo)
								{
									BitmapInfo info =  (BitmapInfo) httpJpgResult.getData().info;
									result.files.get(i).width = info.width;
									result.files.get(i).height = info.height;
								}
							}
							
							// Each image has a raw companion. For example, "p/img.jpg" becomes
							// "p/img_raw.jpg", and the local name is derived the same way.
							String r_strip_cal_file_path = result.files.get(i).path.replaceAll(".jpg", "_raw.jpg");
							
							String r_strip_cal_file_out_path = localJpgPath.replaceAll(".jpg", "_raw.jpg");
							
							HttpResult<DownLoadFileInfo>  rawJpgResult = scanApiClient.downloadFile(r_strip_cal_file_path, r_strip_cal_file_out_path);
							if(!rawJpgResult.getResult())
							{
								UclLog.error("UnreTools","[collectTaskInfomations] down load error:" + r_strip_cal_file_path);
								UclLog.error("UnreTools","[collectTaskInfomations] down load error reason:" + r_strip_cal_file_out_path);
							}
						}
					}
					
					String bump_map_out_path = outPathTask + "/meshes_bump";

					FileManager.createDir(new File(bump_map_out_path));
					
					// One bump map is fetched per wall id. For example, wall "3" maps to
					// meshes_bump/bump_map3.jpg on both the device and the local side.
					if(result.data.walls!=null)
					{
						for(int i=0;i<result.data.walls.size();i++)
						{
							String wall_id = result.data.walls.get(i).id;
							String bump_map_path = deviceDir + "/meshes_bump/bump_map" + wall_id + ".jpg";
							HttpResult<DownLoadFileInfo>  bump_map_result = scanApiClient.downloadFile(bump_map_path, outPathTask + "/meshes_bump/bump_map" + wall_id + ".jpg");
							
							if(!bump_map_result.getResult())
							{
								UclLog.error("UnreTools","[collectTaskInfomations] down load error:" + bump_map_path);
								UclLog.error("UnreTools","[collectTaskInfomations] down load error reason:" + bump_map_result.getReason());
							}
						}
					}

				}

				UclLog.info("UnreTools","[collectTaskInfomations] end downlod jpg");
			}
			
	  		UclLog.info("UnreTools","[collectTaskInfomations] task error:" + error);
	  		// The error text is stored as reason.txt, which uploadTaskInfomations later appends to
	  		// the issue description.
	  		if(error!=null)
	  		{
	  			FileManager.writeFile(error, outPathTask + "/reason.txt");
	  		}

	  		// Each customer path is copied into a "customer" subfolder under its own name. A
	  		// directory gets its target folder created before the copy. A failed copy is logged
	  		// together with whether the source exists.
	  		if (customerPaths != null) {
	  			String customerOutPath = outPathTask + "/customer";	
		  		
	  			UclLog.error("UnreTools","[collectTaskInfomations] customerOutPath:" + customerOutPath);
	  			FileManager.createDir(new File(customerOutPath));
	  			
	  			for(int i=0;i<customerPaths.size();i++) {
	  				String customerZipPath = customerPaths.get(i);
	  				File customerZipFile = new File(customerZipPath);
	  				
	  				UclLog.error("UnreTools","[collectTaskInfomations] customerPath:" + customerZipPath);
	  				
	  				String copyPath = customerOutPath + "/" + customerZipFile.getName();
	  				
	  				if (customerZipFile.isDirectory()) {
	  					FileManager.createDir(new File(copyPath));
	  				}

	  				boolean isCustomerCopyFinish = FileUtils.copy(customerZipPath, copyPath);
	  				if (!isCustomerCopyFinish) {
	  					UclLog.error("UnreTools","[collectTaskInfomations] copy file fail:" + customerZipPath);
	  					UclLog.error("UnreTools","[collectTaskInfomations] copy file exist:" + new File(customerZipPath).exists());
	  				}
	  			}
	  			
	  		}
	  		 
	  		
	  		// Order matters: downloadDeviceLogs saves the device zip into logDir before that
	  		// directory is listed below, so today's device zip is among the copied files.
	  		UclLog.info("UnreTools","[collectTaskInfomations] getDeviceLogs:" + downloadDeviceLogs());
			UclLog.flush();

			
			
			Date date = new Date();
			SimpleDateFormat sdf_zip = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat sdf_source = new SimpleDateFormat("yyyy_MM_dd");
	  		
			// Today's app log is named yyyy_MM_dd.txt, while zips are matched by the suffix
			// yyyyMMdd.zip, the same date pattern downloadDeviceLogs uses for its file name.
			String logPath = FileManager.logDir + "/" + sdf_source.format(date) + ".txt";
			
			File dir = new File(FileManager.logDir);
			File[] appLogList = dir.listFiles();

			List<File> srcFileList = new ArrayList<File>();
			List<File> outFileList = new ArrayList<File>();

			File logFile = new File(logPath);
			srcFileList .add(logFile);
			outFileList.add(new File(outPathTask + "/" + logFile.getName()));
			
			for (File eachfile : appLogList ) {
				// Only zips whose names end with today's date are copied, whatever produced them.
				if( eachfile.getName().endsWith(sdf_zip.format(date) + ".zip")) {
					srcFileList .add(eachfile);
					outFileList.add(new File(outPathTask + "/" + eachfile.getName()));
				}
			}
			

			for (int i = 0; i < srcFileList.size(); i++) {

				UclLog.info("UnreTools","[collectTaskInfomations] logs src:" + srcFileList.get(i).getPath());
				UclLog.info("UnreTools","[collectTaskInfomations] logs target:" + outFileList.get(i).getPath());
				FileManager.copyFile(srcFileList.get(i), outFileList.get(i), true);
			}

			return outPathTask;

		} catch (Exception e) {
			UclLog.error("UnreTools","[collectTaskInfomations] exception:" + e.getMessage());
			return null;
		}
	}
	
	/**
	 * 获取unreId对应的唯一Id
	 * @param unreId ：上传点云对应的唯一id
	 */
	public static String getUniqueId(String unreId) {
		// Equivalent to getUniqueId(unreId, true), so an unknown id gets a new timestamp that is
		// also stored.
		return getUniqueId(unreId, true);
	}
	
	/**
	 * 获取unreId对应的唯一Id
	 * @param unreId ：上传点云对应的唯一id
	 * @param canInsert :是否生成ID
	 */
	public static String getUniqueId(String unreId,boolean canInsert) {

		// Looks up id_info for unreId. If there is no row and canInsert is true, the current time
		// formatted as yyyyMMddHHmmss becomes the id and is inserted, so later calls for the same
		// unreId return that value. With canInsert false an unknown id yields null.
		UclLog.info("UnreTools","[getUniqueId] unreId:" + unreId);
		UclLog.info("UnreTools","[getUniqueId] canGenerate:" + canInsert);
		
		UclLog.info("tools.db.DBUtils","[getUniqueId] unreId:" + unreId);
		String uniqueId = null;
		// When DbUtils.helper is null nothing is read or stored, so every call with canInsert true
		// produces a fresh timestamp.
		if (DbUtils.helper != null) {
			String querySql = null;
			try {
				querySql = "select * from id_info where unreId = ?";
				Cursor cursor = DbUtils.readDb.rawQuery(querySql, new String[] { String.valueOf(unreId) });
				if (cursor.getCount() != 0 && cursor.moveToFirst()) {
					uniqueId = cursor.getString(cursor.getColumnIndex("uniqueId"));
				} else {
					uniqueId = null;
				}
				cursor.close();
			} catch (Exception e) {
				UclLog.error("tools.db.DBUtils","[getUniqueId] sql:" + querySql);
				UclLog.error("tools.db.DBUtils","[getUniqueId] error:" + e.getMessage());
				e.printStackTrace();
			}
		}

		if (uniqueId == null && canInsert) {
			// 生成唯一id
			SimpleDateFormat sdf_merge = new SimpleDateFormat("yyyyMMddHHmmss");
			// The value has one-second resolution, so two unreIds first seen in the same second
			// receive the same string.
			uniqueId = sdf_merge.format(new Date());
			
			UclLog.info("tools.db.DBUtils","[insertIdinfo] unreId:" + unreId);
			UclLog.info("tools.db.DBUtils","[insertIdinfo] uniqueId:" + uniqueId);
			if (DbUtils.helper != null) {
				String insertSql = null;
				try {
					insertSql = "insert into id_info(unreId,uniqueId) values (?,?)";
					// If the insert fails, the error is logged and the generated value is still
					// returned, but it is not persisted, so the next call generates another one.
					DbUtils.writeDb.execSQL(insertSql, new Object[] { String.valueOf(unreId), uniqueId });
				} catch (Exception e) {
					UclLog.error("tools.db.DBUtils","[insertIdinfo] sql:" + insertSql);
					UclLog.error("tools.db.DBUtils","[insertIdinfo] error:" + e.getMessage());
					e.printStackTrace();
				}
			}
		}

		UclLog.info("UnreTools","[getUniqueId] uniqueId:" + uniqueId);

		return uniqueId;
	}
	
	
	public static boolean uploadLogs(Context context) {
		// Zips the whole log directory into logs.zip beside it, uploads that zip through
		// StationUtils.uploadFileToOss, deletes the zip, and reports success when the upload
		// returned a non-null value.
		UclLog.info("UnreTools","[uploadLogs] start");
		
		File rootFile = new File(FileManager.logDir);

		List<File> srcFileList = new ArrayList<File>();
		srcFileList.add(rootFile);

		String zipItLogs = rootFile.getParent() + "/logs.zip";
		int retry_count = 0;
		// Allows up to three attempts: the first and second IOException only increase retry_count,
		// and the third returns false. Exceptions other than IOException leave the method.
		while (true) {
			try {
				FileManager.zipFiles(srcFileList, new File(zipItLogs));
				break;
			} catch (IOException e) {
				UclLog.error("UnreTools","[uploadLogs] zipFiles fail:" + e.getMessage());
				retry_count++;
				UclLog.error("UnreTools","[uploadLogs] retry_count:" + retry_count);
				if (retry_count >= 3) {
					return false;
				}
			}
		}
		
		UclLog.info("UnreTools","[uploadLogs] compress finished");

		// getTimestamp is called twice, so the folder part and the file name can differ by a
		// second if the clock ticks between the two calls.
		String logsUploadUrl = "issues/ricent/sunac/logs/"
				+ getTimestamp() 
				+ "_" + AppConfig.uniqueDeviceId + "_Android/" 
				+ getTimestamp() + ".zip";

		String logsUploadResult = StationUtils.uploadFileToOss(context, zipItLogs, logsUploadUrl);

		boolean isSuccess = false;
		if (logsUploadResult != null) {
			isSuccess = true;
		}
		UclLog.info("UnreTools","[uploadLogs] upload finished isSuccess:" + isSuccess);
		// The zip is deleted whether or not the upload succeeded.
		File logFile = new File(zipItLogs);
		if (logFile.exists()) {
			logFile.delete();
		}

		return isSuccess;
	}
	
	/**
	 * 点云上传 
	 * @param context
	 * @param taskDirPath ：点云目录
	 * @param appVersion ：APP版本号
	 * @param abnormal_describe ：异常描述
	 * @param upload_person ：上传人
	 * @param drawing_id : 平面图ID
	 */
	public static boolean uploadTaskInfomations(Context context,String taskDirPath,
			String appVersion,String abnormal_describe, String upload_person,String drawing_id,
			UnreMeasurementRegion region) {

		// Expects a folder in the layout collectTaskInfomations produces. It zips and uploads the
		// folder, reads result.json and region.json from it, and posts an issue report. The folder
		// is deleted only when the report succeeds or when region.json is missing.
		File file = new File(taskDirPath);

		if (!file.exists()) {
			UclLog.info("UnreTools","[uploadTaskInfomations] file not exist:" + taskDirPath);
			return false;
		}
		
		
		List<File> srcFileList = new ArrayList<File>();
		srcFileList.add(file);

		// The zip is written beside the task folder and deleted right after the upload attempt,
		// whatever its outcome.
		String zipIt = file.getParent() + "/logs.zip";
		int retry_count = 0;
		while (true) {
			try {
				FileManager.zipFiles(srcFileList, new File(zipIt));
				break;
			} catch (IOException e) {
				UclLog.error("UnreTools","[uploadTaskInfomations] zipFiles fail:" + e.getMessage());
				retry_count++;
				UclLog.error("UnreTools","[uploadTaskInfomations] retry_count:" + retry_count);
				if (retry_count >= 3) {
					return false;
				}
			}
		}
		
		UclLog.info("UnreTools","[uploadTaskInfomations] compress finished");

		String pointCloudUrl = StationUtils.uploadDebugFile(context, zipIt);

		new File(zipIt).delete();

		if (pointCloudUrl == null) {

			UclLog.error("UnreTools","[uploadTaskInfomations] OSS upload false");
			return false;
		} 

		// scanResult supplies only the device software version and device number. A missing file
		// or a parse failure sends empty strings for both.
		String strResult = FileManager.readFileString(taskDirPath + "/result.json");
		ScanResult scanResult = null;
		if (strResult != null) {
			try {
				scanResult = JSON.parseObject(strResult, ScanResult.class);
			} catch (Exception e) {
				UclLog.error("UnreTools","[uploadTaskInfomations] format ScanResult fail");
			}
		}

		// Without a caller-supplied region, region.json is required. If it is missing, the whole
		// task folder is deleted and false is returned. drawId is read from that JSON only when
		// the caller passed no drawing_id.
		if(region==null)
		{
			String strRegion = FileManager.readFileString(taskDirPath+"/region.json");
			if(strRegion==null)
			{
				UclLog.error("UnreTools","[uploadTaskInfomations] Invalid Data:"+taskDirPath);
				//删除非法的文件夹
				FileManager.deleteDir(file);
				return false;
			}
			
			try {
				region = JSON.parseObject(strRegion,UnreMeasurementRegion.class);
				if(drawing_id==null)
					drawing_id = JSON.parseObject(strRegion).getString("drawId");
			} catch (Exception e) {
				UclLog.error("UnreTools","[uploadTaskInfomations] format UnreMeasurementRegion fail");
				return false;
			}
			
		}

		// Appends the stored error. For example, "no walls" with reason "timeout" becomes "no
		// walls[error:timeout]".
		String errorPath = taskDirPath + "/reason.txt";
		String reason =  FileManager.readFileString(errorPath);
		if (reason != null) {
			abnormal_describe = abnormal_describe + "[error:" + reason + "]";
		}

		if (upload_person == null) {
			// When no uploader is given, the region's opRole is used instead.
			upload_person = region.opRole;
		}

		// The TreeMap keeps the parameters ordered by key. category, drawing_id and app_version
		// are left out when they are null.
		Map<String, String> params = new TreeMap<String, String>();

		params.put("project_name",region.regionDesc);
		params.put("stage_name", region.stageId);
		if(region.category!=null)
		{
			params.put("category", region.category);
		}
		params.put("building", region.buildingId);
		params.put("storey", region.floorId);
		params.put("point_id", region.pointId);
		params.put("layout", region.suiteId);

		if(drawing_id!=null)
			params.put("drawing_id", drawing_id);
		
		// The report carries the URL produced by buildDebugDownloadUrl from the upload result, not
		// the raw value that uploadDebugFile returned.
		params.put("point_cloud_url", StationUtils.buildDebugDownloadUrl(pointCloudUrl));
		params.put("abnormal_describe",abnormal_describe);
		params.put("upload_person", upload_person);
		params.put("system", "android");

		if (appVersion != null) {
			params.put("app_version", appVersion);
		}
		params.put("sdk_version", "1.12.29");
		params.put("device_software_version", scanResult != null ? scanResult.deviceVersion : "");
		params.put("device_number", scanResult != null ? scanResult.deviceId : "");
		
		// 上传问题清单
		HttpResult<String> httpResult = CloudRequest.reportIssues(params);

		UclLog.info("UnreTools","[uploadTaskInfomations] reportIssues:" + httpResult.getResult());

		//上传成功
		if (httpResult.getResult()) {
			//删除上传的文件夹
			FileManager.deleteDir(file);
		}

		return httpResult.getResult();
	}
	
	/**
	 * 保存图片
	 * 
	 * @param bitmap :要保存的图片
	 * @param path  ：保存的路径
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path) {
		// Encodes the bitmap as JPEG at quality 100 and replaces any file at path. It returns true
		// only when the compress, flush and close steps finish without an IOException.
		UclLog.info("UnreTools","[onSaveBitmap] start path:" + path);

		File file = new File(path);
		FileOutputStream fOut = null;

		try {
			fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
			UclLog.info("UnreTools","[onSaveBitmap] success");
			return true;
		}

		 catch (FileNotFoundException e) {
		 e.printStackTrace();
		 }
		 catch (IOException e) {
		 e.printStackTrace();
		 }
		 finally{
			 try {
				 if(fOut!=null)
					 fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		 }
		UclLog.info("UnreTools","[onSaveBitmap] fail");
		return false;
	}
	
	
	/**
	 * 通过输入流获取Bitmap图片
	 * @param inputStream
	 * @return true 图片写入成功 false 图片写入失败
	 */
	public static boolean writeBitmapByStream(InputStream inputStream,String outPath) {
		Bitmap bitmap = null;
		UclLog.info("UnreTools","[writeBitmapByStream] outpath:" + outPath);
		UclLog.info("UnreTools","[getPicByStream] start");

		try {
			// The whole stream is decoded into memory and then re-encoded by saveBitmap, so the
			// output is always a JPEG whatever the input format was. The stream is closed here, so
			// the caller cannot reuse it.
			bitmap = BitmapFactory.decodeStream(inputStream);
			UclLog.info("UnreTools","[getPicByStream] success");
		} catch (Exception e) {
			UclLog.info("UnreTools","[getPicByStream] error");
			e.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					UclLog.info("UnreTools","[getPicByStream] error2");
					e.printStackTrace();
				}
			}
		}
		// BitmapFactory.decodeStream returns null for data it cannot decode, which this method
		// reports as false without creating the file.
		if (bitmap == null) {
			UclLog.error("UnreTools","[writeBitmapByStream] bitmap null !!!");
			return false;
		} else {
			return saveBitmap(bitmap, outPath);
		}
	}
	
	public static String getTimestamp() {
		// Local time to the second, in the same pattern getUniqueId uses, for example
		// "yyyyMMddHHmmss".
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date());
	}

	/**
	 * 将请求的回调 收到的流写入文件.
	 * 
	 * @param inputStream
	 * @param outPath
	 * @return true表示写入成功 ;false 表示失败
	 */
	public static boolean writeFileByStream(InputStream inputStream, String outPath) {
		// Works like writeFileByResponse but takes a raw stream and returns a boolean. It also
		// closes the stream it was given.
		UclLog.info("UnreTools","[writeFileByStream] outpath:" + outPath);
		FileOutputStream outputStream = null;
		File file = new File(outPath);
		int len = 0;
		byte[] buf = new byte[2048];
		try {
			outputStream = new FileOutputStream(file);
			while ((len = inputStream.read(buf)) != -1) {
				outputStream.write(buf, 0, len);
			}
			UclLog.info("UnreTools","[writeFileByStream] success");
			return true;
		} catch (Exception e) {
			UclLog.error("UnreTools","[writeFileByStream] error:" + e.getMessage());
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	public static UnreDeviceInfo getDeviceInfo() {

		// Unlike checkDeviceVersion, failures here throw UnreException: code 101 when the call
		// itself throws, and code 404 when the device answers with an unsuccessful result.
		UclLog.info("UnreTools","[getDeviceInfo] start");
		final ScanApiClient scanApiClient = new ScanApiClient();
		HttpResult<UnreDeviceInfo> httpResult = null;
		try {

			if (isMainThread()) {
				UclLog.info("UnreTools","[getDeviceInfo] onMainThread");
				// On the main thread the work goes through DeviceInfoTask instead of the local
				// scanApiClient, which is used only on the inline path.
				Future<HttpResult<UnreDeviceInfo>> future = TaskExecutor.getInstance().submitTask(new DeviceInfoTask());
				httpResult = future.get();
			} else {
				httpResult = scanApiClient.getDeviceInfo();
			}
		} catch (Exception e) {
			UclLog.error("UnreTools","[getDeviceInfo] error:" + e.getMessage());
			e.printStackTrace();
			throw new UnreException(e.getMessage(), 101);
		}
		UclLog.info("UnreTools","[getDeviceInfo] result:" + JSON.toJSONString(httpResult));

		if (!httpResult.getResult()) {
			throw new UnreException(httpResult.getReason(), 404);
		}
		return httpResult.getData();

	}
	
	public static boolean downloadDeviceLogs() {
		// Asks the device for its info first, because its SN names the log file. It then posts an
		// empty form to /nuc/getDeviceLogs and streams the reply to logDir/SN_yyyyMMdd.zip. A
		// second call on the same day overwrites that file. It runs inline on the calling thread.
		ScanApiClient scanApiClient = new ScanApiClient();
		
		HttpResult<UnreDeviceInfo>  httpResult = scanApiClient.getDeviceInfo(); 
		
		
		if(!httpResult.getResult()){
			UclLog.error("UnreTools","[getDeviceLogs] http GetUnreDeviceInfo fail:" + httpResult.getReason());
			return false;
		}
		
		// The log directory is created if needed, because writeFileByResponse does not create
		// parent directories.
		if(!FileUtils.createOrExistsDir(FileManager.logDir))
		{
			UclLog.error("UnreTools","[getDeviceLogs] FileManager.LOGDIR create fail");
			return false;
		}
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		
		String outPath = FileManager.logDir + "/" + httpResult.getData().SN + "_" + sdf.format(new Date()) + ".zip";
		
		UclLog.info("UnreTools","[getDeviceLogs] outPath:" + outPath);
		UclLog.info("http.HttpClient","[getDeviceLogs] outPath:" + outPath);
		
		Response response = HttpPostUtils.postForResponse(ScanApiClient.baseUrl + "/nuc/getDeviceLogs",new FormBody.Builder().build());
		
		HttpResult<DownLoadFileInfo> logsResult;
		// A null response is turned into a failed HttpResult, so both failure paths are handled by
		// the same check below.
		if(response==null)
			logsResult = new HttpResult<DownLoadFileInfo>(false,"download error");
		else
		{
			DownLoadFileInfo downLoadFileInfo = UnreTools.writeFileByResponse(response, outPath);
			logsResult = new HttpResult<DownLoadFileInfo>(downLoadFileInfo.issuccess,downLoadFileInfo.issuccess?"success":"write file error",downLoadFileInfo);
		}
		
		if(!logsResult.getResult()){
			UclLog.error("UnreTools","[getDeviceLogs] http getDeviceLogs fail:" + logsResult.getReason());
			return false;
		}
		
		return true;
	}

	public static boolean isMainThread() {
		// True only on the thread that owns the main Looper. The other methods use this to decide
		// whether to move device calls onto TaskExecutor.
		return Thread.currentThread() == Looper.getMainLooper().getThread();
	}
}
