/*
 * Merges the scan results of several measurement stations in one room into a single result, and
 * hashes ids for regions and measurement values. combineResults sorts the regions, derives each
 * region's MD5 id and result.json path, and passes the paths to combineResultByData. That method
 * picks the result with the largest room area as the main one and folds the other results' room
 * measurements, walls, mapping, ceilings and contour images into it. combineResults then drops
 * overlapping walls, rebuilds measurement value ids through remapScanResult and remapMeasurement,
 * and writes the merged JSON. Most helpers change the lists and objects they are given in place.
 * The remaining methods read the last GPS fix, probe connectivity, and move files to and from
 * Aliyun OSS using STS token credentials.
 */
package app.aliyun;

import app.config.AppConfig;
import app.file.FileManager;
import app.geometry.GeometryUtils;
import app.geometry.IndexedValue;
import app.geometry.LineSegment;
import app.geometry.LineType;
import app.geometry.Point;
import app.geometry.Shape;
import app.logging.UclLog;
import app.tasks.HexDigits;
import app.tasks.UnreTools;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ShellUtils;
import com.lorratro.lib.alioss.AliYunKeys;
import com.lorratro.lib.api.common.UnreException;
import com.lorratro.lib.api.common.UnreMeasurementRegion;
import com.lorratro.lib.api.common.outdata.ContourFile;
import com.lorratro.lib.api.common.outdata.MeasuerObject;
import com.lorratro.lib.api.common.outdata.MeasureData;
import com.lorratro.lib.api.common.outdata.MeasureValue;
import com.lorratro.lib.api.common.outdata.Measurement;
import com.lorratro.lib.api.common.outdata.ScanResult;
import com.lorratro.lib.http.consts.HttpResult;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds no state: every method is static and the class declares no fields.
 */
public class StationUtils {
    /**
     * Picks the map id and measurement id fed into remapMeasureValueIds, stores the rewritten
     * value list on the same Measurement, and returns that object rather than a copy. Ids "8" and
     * "9" hash with their own drawMapId and ignore ruleNo. The 90x ids hash under a substituted
     * measurement id, so a "901" value gets the same id as a "11" value with the same task, rule
     * number and value ruleNo.
     */
    public static Measurement remapMeasurement(Measurement measurement, String unreTaskId, String ruleNo) {
        List<MeasureValue> newPoints;

        if ("8".equals(measurement.id) || "9".equals(measurement.id)) {
            newPoints = remapMeasureValueIds(measurement.points, measurement.drawMapId, unreTaskId, measurement.id);
        } else if ("901".equals(measurement.id) || "902".equals(measurement.id)) {
            // Example: measurement "902" with ruleNo "W1" hashes each value as
            // "<task>_11_W1_<value ruleNo>".
            newPoints = remapMeasureValueIds(measurement.points, ruleNo, unreTaskId, "11");
        } else if ("903".equals(measurement.id) || "904".equals(measurement.id)) {
            newPoints = remapMeasureValueIds(measurement.points, ruleNo, unreTaskId, "5");
        } else {
            newPoints =  remapMeasureValueIds(measurement.points, ruleNo, unreTaskId, measurement.id);
        }

        measurement.points = newPoints;

        return measurement;
    }

    /**
     * Rewrites the id of every remapped measurement value across the room, floor, ceiling, wall,
     * multi-wall and opening pages, and returns the same instance. The map id passed to the hash
     * depends on the page. Room measurements use a ruleNo chosen below. The floor uses the floor
     * id. Ceilings use their drawMapId or the last "_" part of their id. The other pages use the
     * page's drawMapId.
     */
    public static ScanResult remapScanResult(ScanResult scanResult) {
        // 1 重新映射id
        // 房间测量
        for (int i = 0; i < scanResult.data.room.measurements.size(); i++) {
            Measurement measurement = scanResult.data.room.measurements.get(i);
            // Room measurements use "-1" as map id unless an id "6" measurement supplies one in
            // the branches below.
            String ruleNo = "-1";
            if ("6".equals(measurement.id)) {
                if (measurement.drawMapId != null) {
                    ruleNo = measurement.drawMapId;
                    scanResult.data.room.measurements.set(i, remapMeasurement(measurement, scanResult.unreTaskId, ruleNo));
                    continue;
                }
                // With no drawMapId and more than one ceiling, the map id becomes the two wall ids
                // joined by "_"; for example, walls ["3","7"] give "3_7". With any other wall
                // count it stays "-1". With one or no ceiling, the measurement falls through to
                // the "-1" call below.
                if (scanResult.data.ceiling.size() > 1) {
                    String wall1="";
                    String wall2="";
                    if(measurement.walls.size()==2){
                        wall1 = measurement.walls.get(0);
                        wall2 = measurement.walls.get(1);
                        ruleNo = wall1+"_"+wall2;
                    }
                    scanResult.data.room.measurements.set(i, remapMeasurement(measurement, scanResult.unreTaskId, ruleNo));
                    continue;
                }
            }
            scanResult.data.room.measurements.set(i, remapMeasurement(measurement, scanResult.unreTaskId, ruleNo));
        }
        // 地面测量
        for (int i = 0; i < scanResult.data.floor.measurements.size(); i++) {
            Measurement measurement = scanResult.data.floor.measurements.get(i);
            // Floor values hash with the floor page id as map id.
            scanResult.data.floor.measurements.set(i, remapMeasurement(measurement, scanResult.unreTaskId, scanResult.data.floor.id));
        }
        // 天花页
        for (int i = 0; i < scanResult.data.ceiling.size(); i++) {
            MeasuerObject ceiling = scanResult.data.ceiling.get(i);
            for (int j = 0; j < ceiling.measurements.size(); j++) {
                Measurement measurement = ceiling.measurements.get(j);
                // A ceiling without drawMapId uses the text after its last "_" as map id;
                // "taskA_2" yields "2", and an id with no "_" is used whole.
                if (ceiling.drawMapId == null) {
                    String[] strArray = ceiling.id.split("_");
                    ceiling.measurements.set(j, remapMeasurement(measurement, scanResult.unreTaskId, strArray[strArray.length - 1]));
                } else {
                    ceiling.measurements.set(j, remapMeasurement(measurement, scanResult.unreTaskId, ceiling.drawMapId));
                }
            }
            scanResult.data.ceiling.set(i, ceiling);
        }
        // 墙面页
        for (int i = 0; i < scanResult.data.walls.size(); i++) {
            MeasuerObject measuerObject = scanResult.data.walls.get(i);
            for (int j = 0; j < measuerObject.measurements.size(); j++) {
                Measurement measurement = measuerObject.measurements.get(j);
                if (!measurement.id.equals("78") && !measurement.id.equals("907") && !measurement.id.equals("910")) {//这几类测量不重新映射id
                    measuerObject.measurements.set(j, remapMeasurement(measurement, scanResult.unreTaskId, measuerObject.drawMapId));
                }
            }
            scanResult.data.walls.set(i, measuerObject);
        }
        // 多墙面页
        for (int i = 0; i < scanResult.data.multiwalls.size(); i++) {
            MeasuerObject measuerObject = scanResult.data.multiwalls.get(i);
            for (int j = 0; j < measuerObject.measurements.size(); j++) {
                Measurement measurement = measuerObject.measurements.get(j);
                measuerObject.measurements.set(j, remapMeasurement(measurement, scanResult.unreTaskId, measuerObject.drawMapId));
            }
            scanResult.data.multiwalls.set(i, measuerObject);
        }
        // 门洞页
        for (int i = 0; i < scanResult.data.openings.size(); i++) {
            MeasuerObject measuerObject = scanResult.data.openings.get(i);
            for (int j = 0; j < measuerObject.measurements.size(); j++) {
                Measurement measurement = measuerObject.measurements.get(j);
                measuerObject.measurements.set(j, remapMeasurement(measurement, scanResult.unreTaskId, measuerObject.drawMapId));
            }
            scanResult.data.openings.set(i, measuerObject);
        }


        return scanResult;
    }

    /**
     * Merges the scans of the given regions into one ScanResult. It returns null when the lists
     * are empty, differ in length, or the stored results can't be combined. Both lists are
     * reordered in place, and each region's unreId is overwritten with its hashed id, so callers
     * see those changes. The merged result is saved as result.json under a directory named after
     * all hashed ids. With one region, that directory is the region's own scan folder, and its
     * result.json is rewritten with the remapped ids.
     */
    public static ScanResult combineResults(List<UnreMeasurementRegion> regions, List<String> unreTaskIds) {
        if (regions.size() == 0) {
            UclLog.error("StationCombine", "[combineResults] regions zero");
            return null;
        }

        if (regions.size() != unreTaskIds.size()) {
            UclLog.error("StationCombine", "[combineResults] regions not match extras");
            return null;
        }

        // 将regions根据pointId排序
        if (regions.size() > 1) {
            // Bubble sort by pointId using String.compareTo, so the order is lexicographic: "10"
            // sorts before "9". Every swap of regions is mirrored in unreTaskIds, so index i of
            // both lists keeps referring to the same station.
            for (int i = 0; i < regions.size() - 1; i++) {
                for (int j = 0; j < regions.size() - 1 - i; j++) {
                    if (regions.get(j).pointId.compareTo(regions.get(j + 1).pointId) > 0) {
                        UnreMeasurementRegion tempRegion = regions.get(j);
                        regions.set(j, regions.get(j + 1));
                        regions.set(j + 1, tempRegion);

                        String tempUnreId = unreTaskIds.get(j);
                        unreTaskIds.set(j, unreTaskIds.get(j + 1));
                        unreTaskIds.set(j + 1, tempUnreId);
                    }
                }
            }
        }

        // Compute mergeId and individual path
        List<String> sourcePaths = new ArrayList<>();
        String mergeId = "";
        String dirPath = null;

        for (int i = 0; i < regions.size(); i++) {
            UnreMeasurementRegion region = regions.get(i);
            String unreTaskId = unreTaskIds.get(i);
            UclLog.info("StationCombine", "[combineResults] source unreId:" + region.unreId);

            // 这个是MD5计算方式
            UclLog.info("StationCombine", "[reportFinish] MD5 unreId:" + buildRegionId(region, unreTaskId));

            // The hash covers the region fields listed in buildRegionId plus the task id, so the
            // same station scanned under another task gets another directory.
            String unreId = buildRegionId(region, unreTaskId);

            region.unreId = unreId;

            // mergeId joins the hashed ids in sorted order, e.g. "<id1>_<id2>" for two regions.
            // For distinct pointIds, the same set of regions therefore yields the same directory
            // name whatever the input order.
            mergeId = i == 0 ? region.unreId : mergeId + "_" + region.unreId;
            UclLog.info("StationCombine", "[combineResults] unreId:" + region.unreId);
            // Each source is expected at rootDir/<stageId>/scans/<hashedId>/result.json.
            String path = FileManager.rootDir + "/" + region.stageId + "/scans/" + region.unreId + "/result.json";
            // The merge directory sits under the first sorted region's stage; regions of other
            // stages are still read from their own stage folders.
            if (dirPath == null) {
                dirPath = FileManager.rootDir + "/" + region.stageId + "/scans/";
            }
            sourcePaths.add(path);
        }

        dirPath = dirPath + mergeId;
        // The merge directory is wiped and recreated on every call, so earlier copies of contour
        // images there are lost. A single region's merge directory is its own scan folder: it stays.
        if (regions.size() > 1) {
            FileManager.deleteDir(new File(dirPath));
        }
        // Recreates the directory just deleted, or keeps the existing scan folder of a single
        // region.
        FileUtils.createOrExistsDir(new File(dirPath));

        ScanResult scanResult = combineResultByData(dirPath, sourcePaths);

        if (scanResult == null) {
            UclLog.error("StationCombine", "[combineResults] combineResultByPath fail");
            return scanResult;
        }

        // The merged task id becomes the mergeId stored in the source files, which
        // combineResultByData requires to match; it is not the locally built directory name.
        scanResult.unreTaskId = scanResult.mergeId;
        // 拼接后，删除墙面重合的部分
        List<MeasuerObject> walls = scanResult.data.walls;

        // Keys are wall indexes as strings, marking walls to drop once all pairs are compared.
        // Removing inside the pair loop would shift the indexes i and j.
        Map<String, Integer> deleteWalls = new TreeMap<>();

        // 这里只是判断墙面和墙面的重合判断
        for (int i = 0; i < walls.size() - 1; i++) {
            for (int j = i + 1; j < walls.size(); j++) {
                // Only walls with a wallCadCoordinate take part. Its first two [x, y] pairs become
                // the segment's endpoints, truncated to int.
                if (walls.get(i).wallCadCoordinate == null || walls.get(j).wallCadCoordinate == null) {
                    continue;
                }
                int targetIndex = -1;

                LineSegment a = new LineSegment();
                a.points.add(new Point(walls.get(i).wallCadCoordinate.get(0).get(0).intValue(), walls.get(i).wallCadCoordinate.get(0).get(1).intValue()));
                a.points.add(new Point(walls.get(i).wallCadCoordinate.get(1).get(0).intValue(), walls.get(i).wallCadCoordinate.get(1).get(1).intValue()));
                a.index = i;

                LineSegment b = new LineSegment();

                b.points.add(new Point(walls.get(j).wallCadCoordinate.get(0).get(0).intValue(), walls.get(j).wallCadCoordinate.get(0).get(1).intValue()));
                b.points.add(new Point(walls.get(j).wallCadCoordinate.get(1).get(0).intValue(), walls.get(j).wallCadCoordinate.get(1).get(1).intValue()));
                b.index = j;

                GeometryUtils utils = new GeometryUtils();

                // Pairs are compared only when classifyLine puts both segments in the same
                // LineType. Only horizontal and vertical pairs can lead to a removal.
                a.lineType = utils.classifyLine(a);
                b.lineType = utils.classifyLine(b);
                // 两面墙的类型一样才继续判断
                if (a.lineType == b.lineType) {
                    // Lengths are taken before the endpoints are reordered below; reordering does
                    // not change them.
                    a.length = utils.distance(a.points.get(0), a.points.get(1));
                    b.length = utils.distance(b.points.get(0), b.points.get(1));
                    // 两面墙类型是水平线
                    if (a.lineType ==  LineType.LINE_TYPE_HORIZONTAL) {
                        // y坐标差距不超过100，墙可以认为是一个面
                        if (Math.abs(a.points.get(0).y - b.points.get(0).y) <= 100) {
                            // On equal lengths, b counts as the long wall, so a becomes the
                            // candidate for removal.
                            LineSegment longLine;
                            LineSegment shortLine;
                            if (a.length > b.length) {
                                longLine = a;
                                shortLine = b;
                            } else {
                                longLine = b;
                                shortLine = a;
                            }
                            // Swaps the two endpoints so index 0 has the smaller x; the range
                            // checks below assume [start, end] order.
                            if (shortLine.points.get(0).x > shortLine.points.get(1).x) {
                                Point p = shortLine.points.get(0);
                                shortLine.points.remove(0);
                                shortLine.points.add(p);
                            }
                            if (longLine.points.get(0).x > longLine.points.get(1).x) {
                                Point p = longLine.points.get(0);
                                longLine.points.remove(0);
                                longLine.points.add(p);
                            }

                            // 判断短墙面的两个点是否包含在长墙面上，或者和长墙面的距离达到一个比例
                            int pointCount = 0;	// 点列表中被长边包含的点数量
                            Point pin = null;
                            // pin keeps the last short endpoint inside the long wall's x-range;
                            // with exactly one inside, it is that endpoint.
                            for (Point p : shortLine.points) {
                                if (p.x >= longLine.points.get(0).x && p.x <= longLine.points.get(1).x) {
                                    pin = p;
                                    pointCount++;
                                }
                            }
                            // Two endpoints inside means the short wall lies within the long
                            // wall's span, and the short wall is dropped. With one inside, the
                            // distance from pin to the first long endpoint within the short wall's
                            // span is divided by the short length, and a ratio of at least 0.7
                            // drops the short wall. Example at equal y: long 0..1000 and short
                            // 300..1100 (length 800) give 700/800 = 0.875, so the short wall goes;
                            // short 800..1200 gives 200/400 = 0.5, and both stay.
                            if (pointCount != 2) {
                                if (pointCount == 0) {
                                    targetIndex = -1;
                                } else {
                                    Point p = null;
                                    for (Point longPoint : longLine.points) {
                                        if (longPoint.x >= shortLine.points.get(0).x && longPoint.x <= shortLine.points.get(1).x) {
                                            p = longPoint;
                                            break;
                                        }
                                    }
                                    double distance = utils.distance(pin, p);
                                    if ((distance / shortLine.length) >= 0.7) {
                                        targetIndex = shortLine.index;
                                    } else {
                                        targetIndex = -1;
                                    }
                                }
                            } else {
                                targetIndex = shortLine.index;
                            }
                        } else {
                            targetIndex = -1;
                        }
                        // 两面墙的类型垂直线，并且x坐标差距不超过100，可以判断是一个面
                    } else if (a.lineType ==  LineType.LINE_TYPE_VERTICAL) {
                        // Same test as the horizontal case with x and y exchanged: walls whose
                        // first endpoints lie within 100 in x count as one face, and their
                        // y-ranges decide.
                        if (Math.abs(a.points.get(0).x - b.points.get(0).x) <= 100) {
                            LineSegment longLine;
                            LineSegment shortLine;
                            if (a.length > b.length) {
                                longLine = a;
                                shortLine = b;
                            } else {
                                longLine = b;
                                shortLine = a;
                            }
                            if (shortLine.points.get(0).y > shortLine.points.get(1).y) {
                                Point p = shortLine.points.get(0);
                                shortLine.points.remove(0);
                                shortLine.points.add(p);
                            }
                            if (longLine.points.get(0).y > longLine.points.get(1).y) {
                                Point p = longLine.points.get(0);
                                longLine.points.remove(0);
                                longLine.points.add(p);
                            }

                            // 判断短墙面的两个点是否包含在长墙面上，或者和长墙面的距离达到一个比例
                            int pointCount = 0;	// 点列表中被长边包含的点数量
                            Point pin = null;
                            for (Point p : shortLine.points) {
                                if (p.y >= longLine.points.get(0).y && p.y <= longLine.points.get(1).y) {
                                    pin = p;
                                    pointCount++;
                                }
                            }
                            if (pointCount != 2) {
                                if (pointCount != 0) {
                                    Point p = null;
                                    for (Point longPoint : longLine.points) {
                                        if (longPoint.y >= shortLine.points.get(0).y && longPoint.y <= shortLine.points.get(1).y) {
                                            p = longPoint;
                                            break;
                                        }
                                    }
                                    double distance = utils.distance(pin, p);
                                    if ((distance / shortLine.length) >= 0.7) {
                                        targetIndex = shortLine.index;
                                    } else {
                                        targetIndex = -1;
                                    }
                                } else {
                                    targetIndex = -1;
                                }
                            } else {
                                targetIndex = shortLine.index;
                            }
                        } else {
                            targetIndex = -1;
                        }
                    } else {
                        targetIndex = -1;
                    }
                } else {
                    targetIndex = -1;
                }

                // A pair is skipped once wall i itself is marked, so a wall already being removed
                // can't mark another one. The marked target may be either i or j.
                if (targetIndex != -1 && !deleteWalls.containsKey(String.valueOf(i))) {
                    UclLog.info("StationCombine", "[TTT] remove ID:" + walls.get(targetIndex).id);
                    UclLog.info("StationCombine", "[TTT] a ID:" + walls.get(i).id);
                    UclLog.info("StationCombine", "[TTT] b ID:" + walls.get(j).id);
                    UclLog.info("StationCombine", "[TTT] a points:" + JSON.toJSONString(a.points));
                    UclLog.info("StationCombine", "[TTT] b points:" + JSON.toJSONString(b.points));
                    deleteWalls.put(String.valueOf(targetIndex), targetIndex);
                }
            }
        }

        // Removing from the highest index down keeps the remaining indexes in deleteWalls valid.
        for (int i = walls.size() - 1; i >= 0; i--) {
            if (deleteWalls.containsKey(String.valueOf(i))) {
                walls.remove(i);
            }
        }
        scanResult.data.walls = walls;
        // 最后重新映射测量值id
        scanResult = StationUtils.remapScanResult(scanResult);
        // Written after wall removal and id remapping, replacing any earlier result.json in
        // dirPath.
        FileManager.writeFile(JSON.toJSONString(scanResult), dirPath + "/" + "result.json");

        return scanResult;

    }

    /**
     * Reads every source result.json and folds the results into the one with the largest room
     * area. It returns null when there are no paths, a file can't be read or parsed, or the
     * mergeId fields differ. Each result is first normalized: room "8"/"9" measurements without
     * drawMapId are dropped, ceiling and wall-page ids get a "<unreTaskId>_" prefix, and wall
     * pages are deduplicated. Contour images of the kept ceilings and walls are copied into
     * dirPath. The returned object is the main element of the parsed list, changed in place.
     */
    private static ScanResult combineResultByData(String dirPath, List<String> sourcePaths) {
        ScanResult dataResult = null;

        if (sourcePaths.size() == 0) {
            UclLog.error("StationCombine", "[combineResultByPath] no paths!");
            return dataResult;
        }

        List<ScanResult> dataList = new ArrayList<>();
        String mergeId = null;

        for (String path : sourcePaths) {
            ScanResult tmpResult = null;
            try {
                String content = FileManager.readFileString(path);
                tmpResult = JSON.parseObject(content, ScanResult.class);
                // The first result's mergeId becomes the reference, and a later result with a
                // different one ends the merge with null. Any exception while reading, parsing or
                // reading the mergeId also returns null.
                if (mergeId == null) {
                    mergeId = tmpResult.mergeId;
                } else if (!mergeId.equals(tmpResult.mergeId)) {
                    UclLog.error("StationCombine", "[combineResultByPath] mergeId not same");
                    return dataResult;
                }
                dataList.add(tmpResult);
            } catch (Exception e) {
                UclLog.error("StationCombine", "[combineResultByPath] no such file:" + path);
                UclLog.error("StationCombine", "[combineResultByPath] error:" + e.getMessage());
                e.printStackTrace();
                return dataResult;
            }
        }

        if (dataList.size() == 0) {
            UclLog.error("StationCombine","[combineResultByPath] no source data!");
            return dataResult;
        }

        // A single result is returned as read: no id prefixes, deduplication or file copying are
        // applied to it.
        if (dataList.size() == 1) {
            UclLog.error("StationCombine","[combineResultByPath] only one result!");
            return dataList.get(0);
        }

        // Maps each task id to its contour files keyed by the files' stored wallid. This is the
        // unprefixed id recovered later by splitting "<task>_<id>".
        TreeMap<String, Map<String, ContourFile>> key_files = new TreeMap<>();
        double main_area = 0;
        int main_index = 0;
        for (int i = 0; i < dataList.size(); i++) {
            // 房间的测量数据
            ScanResult tmpData = dataList.get(i);
            MeasuerObject roomObject = tmpData.data.room;
            List<Measurement> roomMeasurements = roomObject.measurements;
            // Walks backwards so removals don't shift the indexes still to be visited.
            for (int j = roomMeasurements.size() - 1; j >= 0; j--) {
                Measurement measurement = roomMeasurements.get(j);
                // id是8、9且没有drawMapId的测量就删除
                if (("8".equals(measurement.id) || "9".equals(measurement.id)) && measurement.drawMapId == null) {
                    roomMeasurements.remove(j);
                }
            }
            roomObject.measurements = roomMeasurements;

            MeasureData tmpMeasureData = tmpData.data;

            List<MeasuerObject> ceilings = tmpMeasureData.ceiling;
            String unreTaskId = tmpData.unreTaskId;
            // Ceiling ids become "<unreTaskId>_<id>" so ceilings of different stations stay
            // distinct; getNeedRemoveCeilings and the contour lookup below rely on that form.
            for (int j = ceilings.size() - 1; j >= 0; j--) {
                ceilings.get(j).id = unreTaskId + "_" + ceilings.get(j).id;
            }
            tmpMeasureData.ceiling = ceilings;

            // id前加上unreTaskId，并按drawMapId去重
            tmpMeasureData.walls = dedupeWallsByMatchScore(tmpMeasureData.walls, tmpData.unreTaskId);
            UclLog.info("StationCombine", "[prepareData] " + tmpData.unreTaskId);
            UclLog.info("StationCombine", "[prepareData] " + tmpData.data.walls.size());
            // Each wall page is prefixed and reduced to one entry per drawMapId by highest
            // matchScore; entries without drawMapId disappear.
            tmpMeasureData.multiwalls = dedupeWallsByMatchScore(tmpMeasureData.multiwalls, tmpData.unreTaskId);
            tmpMeasureData.openings = dedupeWallsByMatchScore(tmpMeasureData.openings, tmpData.unreTaskId);

            dataList.set(i, tmpData);

            ScanResult currentData = dataList.get(i);

            // 找出面积最大的记录
            double currentArea = 0;
            try {
                for (int j = 0; j < currentData.data.room.measurements.size(); j++) {
                    Measurement m = currentData.data.room.measurements.get(j);
                    if ("12".equals(m.id)) { //房间面积
                        // 获取面积测量值
                        currentArea = Double.parseDouble(m.points.get(0).value.get(0));
                        break;
                    }
                }
            }
            catch (Exception e){
                UclLog.error("StationCombine", "[combineResultByPath] " + currentData.unreTaskId + " no area");
            }

            // A failed parse leaves the area at 0 and only logs. Because only a strictly larger
            // area moves main_index, the first result wins ties, including when every area is 0.
            if (currentArea > main_area) {
                main_area = currentArea;
                main_index = i;
            }

            TreeMap<String, ContourFile> files = new TreeMap<>();
            // 墙面的等高线数据
            for (int j=0; j<currentData.files.size(); j++){
                ContourFile file = currentData.files.get(j);
                // 这里将文件的wallid作为key，等高线文件作为value
                files.put(file.wallid, file);
            }
            key_files.put(currentData.unreTaskId, files);
        }

        // From here on, dataResult and dataList.get(main_index) are the same object, so merging
        // into one changes the other.
        dataResult = dataList.get(main_index);

        UclLog.info("StationCombine", "[combineResultByPath] main data:" + dataResult.unreTaskId);

        // 合并数据，将其他结果合并到主结果上
        for (int i = 0; i < dataList.size(); i++) {
            // Each other result is merged into the main one in list order, which follows the
            // sorted regions.
            if (i != main_index) {
                ScanResult currentData = dataList.get(i);
                MeasureData mainDataResult = dataResult.data;
                MeasuerObject roomObject = mainDataResult.room;
                MeasuerObject currentRoomObject = currentData.data.room;
                // Without a main room object, the other result's room is taken whole; otherwise
                // only its "8" and "9" measurements are merged by drawMapId.
                if (roomObject == null) {
                    roomObject = currentRoomObject;
                } else {
                    // keep current, combine measurements
                    TreeMap<String, IndexedValue<Measurement>> maps8 = new TreeMap<>();
                    TreeMap<String, IndexedValue<Measurement>> maps9 = new TreeMap<>();
                    // Index maps record where each main "8"/"9" measurement sits, so a
                    // better-scoring one can replace it at the same position. drawMapId is
                    // non-null here because the normalization pass dropped the others, and TreeMap
                    // keys under natural ordering must not be null.
                    for (int j = 0; j < roomObject.measurements.size(); j++) {
                        Measurement m = roomObject.measurements.get(j);
                        if ("8".equals(m.id)) {
                            IndexedValue<Measurement> entry = new IndexedValue<>();
                            entry.index = j;
                            entry.value = m;
                            maps8.put(m.drawMapId, entry);
                        }
                        if ("9".equals(m.id)) {
                            IndexedValue<Measurement> entry = new IndexedValue<>();
                            entry.index = j;
                            entry.value = m;
                            maps9.put(m.drawMapId, entry);
                        }
                    }
                    if (currentRoomObject != null) {
                        for (int j = 0; j < currentRoomObject.measurements.size(); j++) {
                            Measurement m = currentRoomObject.measurements.get(j);
                            if ("8".equals(m.id)) {
                                // 主结果没有相同drawMapId的就添加，有相同的drawMapId但matchScore更高就替换
                                IndexedValue<Measurement> d8 = maps8.get(m.drawMapId);
                                // Example: the main room holds an "8" with drawMapId "d1" and
                                // score 0.6. Another result's "8" for "d1" with 0.8 replaces it in
                                // place; one with 0.6 does not, because ties keep the main entry.
                                if (d8 == null) {
                                    // add
                                    roomObject.measurements.add(m);
                                } else if(m.matchScore > d8.value.matchScore){
                                    // replace
                                    roomObject.measurements.set(d8.index, m);
                                }
                            }
                            if ("9".equals(m.id)) {
                                IndexedValue<Measurement> d9 = maps9.get(m.drawMapId);
                                if (d9 == null) {
                                    // add
                                    roomObject.measurements.add(m);
                                } else if (m.matchScore > d9.value.matchScore) {
                                    // replace
                                    roomObject.measurements.set(d9.index, m);
                                }
                            }
                        }
                    }
                }
                //  merge walls
                mainDataResult.room = roomObject;
                // Wall pages merge through combineWalls: unseen drawMapIds are appended, and known
                // ones are replaced only by a strictly higher matchScore.
                mainDataResult.walls = combineWalls(mainDataResult.walls, currentData.data.walls);
                mainDataResult.multiwalls = combineWalls(mainDataResult.multiwalls, currentData.data.multiwalls);
                mainDataResult.openings = combineWalls(mainDataResult.openings, currentData.data.openings);

                // merge mapping
                for (String key : currentData.mapping.keySet()) {
                    // already exist
                    if (dataResult.mapping.containsKey(key)) {
                        // For mapping keys present in both results, the main result's value is
                        // kept.
                        continue;
                    } else {
                        dataResult.mapping.put(key, currentData.mapping.get(key));
                    }
                }
            }
        }

        // Resolves ceilings that overlap across stations; the map lists, per task id, the prefixed
        // ceiling ids to drop.
        Map<String, List<String>> removeCeilings = getNeedRemoveCeilings(dataList);
        UclLog.info("StationCombine", "[combineResultByPath][removeCeiling] removeCeilingsMap:" + JSON.toJSONString(removeCeilings));

        List<MeasuerObject> newCeilings = new ArrayList<>();
        List<Measurement> roomm6s = new ArrayList<>();

        // merge ceilings
        for (int i = 0; i < dataList.size(); i++) {
            ScanResult currentDataResult = dataList.get(i);
            List<String> ceilingIds = new ArrayList<>();
            String currentTaskId = currentDataResult.unreTaskId;
            // Results with nothing to drop keep the empty list, so all their ceilings and eligible
            // "6" measurements are kept.
            if (removeCeilings.containsKey(currentTaskId)) {
                ceilingIds = removeCeilings.get(currentDataResult.unreTaskId);
            }

            // Room "6" measurements are gathered from every result, the main one included, and
            // only those naming at least two walls count. One is skipped when "<task>_<first wall
            // id>" is a dropped ceiling id.
            for (int j = 0; j < currentDataResult.data.room.measurements.size(); j++) {
                Measurement m = currentDataResult.data.room.measurements.get(j);
                if ("6".equals(m.id)) {
                    if (m.walls != null && m.walls.size() > 1) {
                        // 如果当前任务id和墙面id在删除列表中，就不获取
                        if (!listContains(currentDataResult.unreTaskId + "_" + m.walls.get(0), ceilingIds)) {
                            roomm6s.add(m);
                        }
                    }
                }
            }


            for (int j = 0; j < currentDataResult.data.ceiling.size(); j++) {
                MeasuerObject c = currentDataResult.data.ceiling.get(j);
                if (!listContains(c.id, ceilingIds)) {
                    newCeilings.add(c);
                }
            }
        }

        // room 6
        List<Measurement> roomMeasurements = dataResult.data.room.measurements;

        // The main room's own "6" measurements are removed and replaced by the gathered list,
        // which already holds the main ones that survived, so none are duplicated.
        for (int i=roomMeasurements.size() - 1; i>=0; i--){
            Measurement m = roomMeasurements.get(i);
            if ("6".equals(m.id)){
                roomMeasurements.remove(i);
            }
        }

        roomMeasurements.addAll(roomm6s);
        dataResult.data.room.measurements = roomMeasurements;

        // 天花数据
        dataResult.data.ceiling = newCeilings;

        // copy files
        List<ContourFile> files = new ArrayList<>();
        UclLog.info("StationCombine", "[moveFiles] key_files:" + JSON.toJSONString(key_files));
        UclLog.info("StationCombine", "[moveFiles] unreTaskId:" + dataResult.unreTaskId);
        // 拷贝等高线文件
        ContourFile fmain = key_files.get(dataResult.unreTaskId).get("0");
        // The main task's contour file with wallid "0" is copied to mesh_levelness0.jpg; its path
        // is updated even when the source file is missing.
        String mainPath = dirPath + "/mesh_levelness0.jpg";
        File fileA = new File(fmain.path);
        File fileB = new File(mainPath);
        if (fileA.exists()) {
            FileManager.copyFile(fileA, fileB, true);
        }
        fmain.path = mainPath;
        files.add(fmain);


        for (int i=0; i<dataResult.data.ceiling.size(); i++){
            MeasuerObject c = dataResult.data.ceiling.get(i);
            // Only ids splitting into exactly two parts are looked up, i.e. "<task>_<id>" where
            // neither part contains "_"; other ceilings get no contour file. ContourFile objects
            // from key_files are updated in place to point at the copy and carry the prefixed id.
            String[] keys = c.id.split("_");
            if (keys.length == 2) {
                ContourFile f = key_files.get(keys[0]).get(keys[1]);
                if (f != null) {
                    String path = dirPath + "/mesh_levelness_" + c.id + ".jpg";
                    File srcFile = new File(f.path);
                    File dstFile = new File(path);
                    if (srcFile.exists()) {
                        FileManager.copyFile(srcFile, dstFile, true);
                    }
                    f.path = path;
                    f.wallid = c.id;
                    files.add(f);
                }
            }
        }
        // Walls follow the ceiling rules, with copies named mesh_<id>.jpg.
        for (int i=0; i<dataResult.data.walls.size(); i++){
            MeasuerObject m = dataResult.data.walls.get(i);
            String[] keys = m.id.split("_");
            if (keys.length == 2) {
                ContourFile f = key_files.get(keys[0]).get(keys[1]);
                if (f != null) {
                    String path = dirPath + "/mesh_" + m.id + ".jpg";
                    File srcFile = new File(f.path);
                    File dstFile = new File(path);
                    if (srcFile.exists()) {
                        FileManager.copyFile(srcFile, dstFile, true);
                    }
                    f.path = path;
                    f.wallid = m.id;
                    files.add(f);
                }
            }
        }
        // The file list is rebuilt as the main file, then ceilings, then walls. Contour files
        // whose ceiling or wall was dropped are not carried over.
        dataResult.files = files;

        return dataResult;
    }

    /**
    * 获取精度最高的最近一次定位，返回"经度,纬度"。
    * */
    public static HttpResult<String> getGpsLocation(Context context) {
        // Checks run in order. A disabled GPS provider fails with "GPS_CLOSE" even if other
        // providers could answer. Lacking both fine and coarse permission gives
        // "GPS_PERMISSION_ERROR". No cached fix on any enabled provider gives "LOCATION_ERROR". No
        // new fix is requested; only cached last-known locations are compared.
        LocationManager locationManager = (LocationManager)context.getSystemService(context.LOCATION_SERVICE);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            UclLog.error("GPSHelper", "GPS is close");
            return new HttpResult<>(false, "GPS_CLOSE");
        }

        //检查定位权限
        if (androidx.core.content.ContextCompat.checkSelfPermission( context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && androidx.core.content.ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            UclLog.error("GPSHelper", "no permission:");
            return new HttpResult<>(false, "GPS_PERMISSION_ERROR");
        }

        List<String> providers = locationManager.getProviders(true);

        Location bestLocation = null;
        for(String provider: providers){
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) { // No fix
                continue;
            }
            // getAccuracy is a radius in metres, so the smaller value wins; for example, 5 m beats
            // 20 m.
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {   // get more accurate
                bestLocation = l;
            }
        }

        if (bestLocation == null) {
            UclLog.error("GPSHelper", "getLastKnownLocation fail");
            return new HttpResult<>(false, "LOCATION_ERROR");
        }

        double lng = bestLocation.getLongitude();
        UclLog.info("GPSHelper", "lng:" + lng);
        double lat = bestLocation.getLatitude();
        UclLog.info("GPSHelper", "lat:" + lat);

        // Longitude comes first, joined by a comma in Java's default double format, e.g.
        // "116.4,39.9".
        return new HttpResult<>(true, null, lng+","+lat);
    }

    /**
     * The object key embeds a timestamp and AppConfig.uniqueDeviceId. The return value is the key
     * from uploadFileToOss, or null when the upload fails.
     */
    public static String uploadDebugFile(Context context, String filePath){
        String key = "issues/ricent/sunac/debug/" + UnreTools.getTimestamp() + "_" + AppConfig.uniqueDeviceId + "_Android/" + UnreTools.getTimestamp() + ".zip";
        return uploadFileToOss(context,filePath,key);
    }


    /**
     * Appends the region fields in this order with no separators, adds the task id, and returns
     * the MD5 hex of the result. Changing the field order changes every derived directory and id.
     */
    static public String buildRegionId(UnreMeasurementRegion region, String unreTaskId)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(region.projectId);
        builder.append(region.stageId);
        builder.append(region.buildingId);
        builder.append(region.floorId);
        builder.append(region.suiteId);
        builder.append(region.pointId);
        builder.append(region.opRole);
        builder.append(unreTaskId);
        return md5Hex(builder.toString());
    }

    /**
     * Hashes the string's bytes in the platform default charset, since getBytes takes no argument,
     * and returns 32 hex characters, two per digest byte.
     */
    public static String md5Hex(String message) {
        byte[] b = message.getBytes();

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return new String(encodeHex(md.digest(b)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide MD5, so this branch is not expected to
            // run.
            throw new IllegalStateException("Could not find MessageDigest with algorithm \"" + "MD5" + "\"", e);
        }
    }

    /**
     * The output is twice the input length: each byte yields the high nibble's character, then the
     * low nibble's. Masking with 240 before the unsigned shift keeps only bits 4 to 7 of the
     * sign-extended byte; for byte 0xA7 (-89), the indexes are 10 and 7.
     */
    private static char[] encodeHex(byte[] data) {
        int l = data.length;
        char[] out = new char[l << 1];
        int i = 0;

        for (int j = 0; i < l; ++i) {
            out[j++] = HexDigits.chars[(240 & data[i]) >>> 4];
            out[j++] = HexDigits.chars[15 & data[i]];
        }

        return out;
    }

    /**
     * id is prefixed with unreTaskId + "_",
     * then perform deduplication based on drawmapid.
     *
     * */
    public static List<MeasuerObject> dedupeWallsByMatchScore(List<MeasuerObject> walls, String unreTaskId) {
        // Each entry remembers the list index and score of the best wall seen so far for a
        // drawMapId.
        TreeMap<String, IndexedValue<Double>> maps = new TreeMap<>();

        // 倒序处理墙面数据
        for (int i=walls.size()-1; i>=0; i--) {
            // The first pass, from the end, prefixes every id, including those of walls removed
            // afterwards, and records the best index per drawMapId. Only a strictly higher score
            // replaces the entry, so equal scores keep the wall with the higher index. Example:
            // scores 0.8, 0.9, 0.9 at indexes 0 to 2 with one drawMapId keep index 2.
            MeasuerObject item = walls.get(i);
            item.id = unreTaskId + "_" + item.id;
            // 当前墙面的drawMapId不为空时
            if (item.drawMapId != null) {
                // 相同drawMapId的墙面只保留matchScore最高的
                if (maps.containsKey(item.drawMapId)) {
                    // matchScore比之前的高就存入map中
                    if (item.matchScore > maps.get(item.drawMapId).value) {
                        IndexedValue<Double> entry = new IndexedValue<Double>();
                        entry.index = i;
                        entry.value = item.matchScore;
                        maps.put(item.drawMapId, entry);
                    }
                } else {
                    IndexedValue<Double> entry = new IndexedValue<Double>();
                    entry.index = i;
                    entry.value = item.matchScore;
                    maps.put(item.drawMapId, entry);
                }
            }
        }
        // 倒序去除数据，从列表中去掉重复的drawmapid数据
        for (int i=walls.size()-1; i>=0; i--) {
            // The second pass also runs from the end, so a removal never shifts the lower indexes
            // still compared with d.index. The input list is modified and returned. Running this
            // twice on the same objects would prefix their ids twice.
            MeasuerObject item = walls.get(i);
            // 当前墙面的drawMapId为空就从列表中去除掉
            if (item.drawMapId == null) {
                walls.remove(i);
                continue;
            }
            IndexedValue<Double> d = maps.get(item.drawMapId);
            // 下标和之前存入的下标不一样就被过滤出去，只保留匹配最高的墙面数据
            if (i != d.index) {
                walls.remove(i);
            }
        }
        return walls;
    }

    /**
     * 按任务id、测量id、mapid和ruleNo重新生成测量值id
     * */
    public static List<MeasureValue> remapMeasureValueIds(List<MeasureValue> points, String mapid, String unreTaskId, String measurementId) {

        // Each value's id is the MD5 of "<task>_<measurementId>_<mapid>_<ruleNo>"; task "t1",
        // measurement "5", map "3" and ruleNo "2" hash "t1_5_3_2". Values with equal ruleNo in one
        // measurement therefore get equal ids. The list is modified in place and returned.
        for (int i = 0; i < points.size(); i++) {
            String strID = unreTaskId + "_" + measurementId + "_" + mapid + "_" + points.get(i).ruleNo;
            // MD5获取32位字符串作为测量值id
            points.get(i).id = md5Hex(strID);
        }

        return points;
    }

    /**
     * Builds a bounding shape for every ceiling of every result and compares each pair once; the
     * result maps a task id to the ceiling ids to drop. Ceilings without a usable "74" or "4"
     * measurement get no shape and are never dropped. Fewer than two shapes yields an empty map.
     */
    public static Map<String, List<String>> getNeedRemoveCeilings(List<ScanResult> rooms) {
        // 获取实际需要删除的天花板数据
        Map<String, List<String>> ret = new TreeMap<>();
        List<Shape> shapes = new ArrayList<>();

        // 遍历扫描结果列表
        for (int i=0; i < rooms.size(); i++){
            ScanResult tmpResult = rooms.get(i);
            // 遍历天花板数据
            for (int j=0 ; j < tmpResult.data.ceiling.size(); j++){
                MeasuerObject tmpCeiling = tmpResult.data.ceiling.get(j);
                String tmpTaskId = tmpResult.unreTaskId;

                // 获取天花板所占的范围
                Shape ceilingPolygon = getCeilingArea(tmpTaskId, tmpCeiling);
                if (ceilingPolygon != null) {
                    shapes.add(ceilingPolygon);
                }
            }
        }

        UclLog.error("StationCompare", "[StationCompare][getNeedRemoveCeilings] allCeilings:" + JSON.toJSONString(shapes));

        if (shapes.size() < 2) {
            return ret;
        }

        // 计算所有天花板两两之间的位置关系
        for (int i=0; i< shapes.size() - 1; i++){
            for (int j = i + 1; j < shapes.size(); j++) {
                // A selected shape has already lost a comparison and is skipped in later pairs.
                // The outcome therefore depends on list order: a ceiling dropped early can't
                // remove another one later.
                Shape polygon1 = shapes.get(i);
                Shape polygon2 = shapes.get(j);
                // 已被标记删除的天花板不再比较
                if (polygon1.selected || polygon2.selected) {
                    continue;
                }
                // 取面积大的天花板
                int result = getAreaMax(polygon1, polygon2);

                // getAreaMax returns 0 to keep polygon1, 1 to keep polygon2, and -1 to keep both.
                if (result == 0) {
                    // 保留0 删除1
                    UclLog.error("StationCompare", "[StationCompare][getNeedRemoveCeilings] removed taskId:" + polygon2.label + " ceilingId:" + polygon2.category);
                    // 删除polygon2 取id
                    if (!ret.containsKey(polygon2.label)) {
                        ret.put(polygon2.label, new ArrayList<>());
                    }
                    polygon2.selected = true;
                    ret.get(polygon2.label).add(polygon2.category);
                } else if (result == 1) {
                    // 保留1 删除0
                    UclLog.error("StationCompare", "[StationCompare][getNeedRemoveCeilings] removed taskId:" + polygon1.label + " ceilingId:" + polygon1.category);

                    if (!ret.containsKey(polygon1.label)) {
                        ret.put(polygon1.label, new ArrayList<>());
                    }
                    polygon1.selected = true;
                    ret.get(polygon1.label).add(polygon1.category);
                }
            }
        }


        UclLog.error("StationCompare", "[StationCompare][getNeedRemoveCeilings] removedCeilings:" + JSON.toJSONString(ret));

        return ret;
    }

    /**
     * Linear search by equals; id must be non-null, and an empty list gives false.
     */
    public static boolean listContains(String id, List<String> ids){
        boolean bContain = false;

        for (int i=0; i<ids.size(); i++){
            if (id.equals(ids.get(i))){
                bContain = true;
                break;
            }
        }

        return bContain;
    }


    /**
     * Merges measurements2 into measurements1 by drawMapId. Unseen ids are appended, and known ids
     * are replaced at their index when the new matchScore is strictly higher. measurements1 is
     * changed and returned. A null first list returns the second list as is; a null second list
     * returns the first unchanged.
     */
    public static List<MeasuerObject> combineWalls(List<MeasuerObject> measurements1, List<MeasuerObject> measurements2) {
        if (measurements1 == null) {
            return measurements2;
        }

        TreeMap<String, IndexedValue<MeasuerObject>> maps = new TreeMap<>();
        // With duplicate drawMapIds in measurements1, the map keeps the last index. TreeMap under
        // natural ordering rejects null keys, so every drawMapId here must be non-null;
        // combineResultByData runs dedupeWallsByMatchScore first, which removes null ones.
        for (int j = 0; j < measurements1.size(); j++) {
            MeasuerObject m = measurements1.get(j);
            IndexedValue<MeasuerObject> entry = new IndexedValue<>();
            entry.index = j;
            entry.value = m;
            maps.put(m.drawMapId, entry);
        }

        if (measurements2 == null) {
            return measurements1;
        }

        for (int j = 0; j < measurements2.size(); j++) {
            MeasuerObject m = measurements2.get(j);
            IndexedValue<MeasuerObject> t = maps.get(m.drawMapId);
            UclLog.info("StationCombine", "[combineWalls] drawMapId:" + m.drawMapId);
            UclLog.info("StationCombine", "[combineWalls] t:" + JSON.toJSONString(t));
            if (t == null) {
                // add
                measurements1.add(m);
            } else {
                if (m.matchScore > t.value.matchScore) {
                    // replace
                    measurements1.set(t.index, m);
                }
            }
        }
        return measurements1;
    }


    /**
     * Builds a ceiling's box from its first measurement with id "74" or "4". x and y hold the
     * minimum coordinates, and width and height hold the maximum coordinates, not sizes. Returns
     * null when there is no such measurement, it has no points, or a counted point lacks two
     * cadCoordinate values.
     */
    private static Shape getCeilingArea(String taskId, MeasuerObject co) {
        Shape shape = new Shape();
        shape.label = taskId;
        shape.category = co.id;
        // Extreme start values let the first counted point set both minimum and maximum. If every
        // point has value "0", the shape keeps them, and getAreaMax's overlap test then returns
        // -1.
        shape.x = 100000000;
        shape.width = -100000000;
        shape.y = 100000000;
        shape.height = -100000000;
        // 查找id为74或4的测量项，取其坐标范围
        for (int i=0; i<co.measurements.size(); i++) {
            Measurement m = co.measurements.get(i);
            if ("74".equals(m.id) || "4".equals(m.id)) {
                if (m.points == null || m.points.size() == 0) {
                    UclLog.error(
                            "StationCompare",
                            "[StationCompare][getCeilingArea] taskId:" + taskId + " ceilingId:" + co.id + " NO Value");
                    return null;
                }

                for (int l = 0; l < m.points.size(); l++) {
                    MeasureValue v = m.points.get(l);
                    if ("0".equals(v.value.get(0))) {
                        // 跳过值为0的测量点
                        continue;
                    }
                    if (v.cadCoordinate == null || v.cadCoordinate.size() < 2) {
                        UclLog.error(
                                "StationCompare",
                                "[StationCompare][getCeilingArea] taskId:" + taskId + " ceilingId:" + co.id + " NO cadCoordinate");
                        return null;
                    }

                    // area comes from the first counted point whose coordinate is a single triple,
                    // taking its third component. Otherwise it stays 0, and getAreaMax skips its
                    // difference check.
                    if (shape.area == 0) {
                        if (v.coordinate != null && v.coordinate.size() == 1 &&
                                v.coordinate.get(0).size() == 3) {
                            shape.area = v.coordinate.get(0).get(2);
                        }
                    }
                    // Each cadCoordinate is kept whole as a contour point; isInsideArea reads its
                    // first two entries as x and y.
                    shape.contours.add(v.cadCoordinate);
                    // 更新x、y的最小值和最大值
                    if (v.cadCoordinate.get(0) < shape.x) {
                        shape.x = v.cadCoordinate.get(0);
                    }
                    if (v.cadCoordinate.get(0) > shape.width) {
                        shape.width = v.cadCoordinate.get(0);
                    }
                    if (v.cadCoordinate.get(1) < shape.y) {
                        shape.y = v.cadCoordinate.get(1);
                    }
                    if (v.cadCoordinate.get(1) > shape.height) {
                        shape.height = v.cadCoordinate.get(1);
                    }
                }
                return shape;
            }
        }
        UclLog.error(
                "StationCompare",
                "[StationCompare][getCeilingArea] taskId:" + taskId + " ceilingId:" + co.id + " NO Item");
        return null;
    }

    // 取面积大的天花板：0保留c1，1保留c2，-1不处理
    private static int getAreaMax(Shape c1, Shape c2){
        // Boxes must overlap by more than 100 on both axes. For example, c1 x 0..1000 and c2 x
        // 950..2000 overlap by 50: 1000 < 950 + 100, so -1 is returned.
        if (c1.x>c2.width-100 || c1.width<c2.x+100 || c1.y>c2.height-100 || c1.height<c2.y+100){
            //天花板不重合 不处理
            return -1;
        }

        // The 2000 limit applies only when both shapes carry a nonzero area value.
        if (c1.area != 0 && c2.area !=0) {
            if (Math.abs(c1.area - c2.area) > 2000) {
                // 高度差超过2000 不处理
                return -1;
            }
        }

        // Each shape needs at least one contour point inside the other's box; a shape with no
        // contours counts as inside.
        boolean c1InsideC2 = isInsideArea(c1.contours, c2);
        boolean c2InsideC1 = isInsideArea(c2.contours, c1);

        if (c1InsideC2 && c2InsideC1) {
            // The larger box area, max minus min on each axis, is kept; on equal areas c2 is kept
            // and c1 dropped. Example: 1000×800 = 800000 against 900×900 = 810000 returns 1.
            if ((c1.width-c1.x)*(c1.height-c1.y) > (c2.width-c2.x)*(c2.height-c2.y)) {
                return 0;
            } else {
                return 1;
            }
        }

        return -1;
    }

    /**
     * Returns true as soon as one point lies in the target box, edges included.
     */
    public static boolean isInsideArea(List<List<Double>> contours, Shape targetShape) {
        boolean bInside = false;
        if (contours.size() == 0) {
           return true;
        }
        for (int i=0; i<contours.size(); i++) {
            if (contours.get(i).get(0) >= targetShape.x && contours.get(i).get(0) <= targetShape.width &&
                    contours.get(i).get(1) >= targetShape.y && contours.get(i).get(1) <= targetShape.height) {
                bInside = true;
                break;
            }
        }
        return bInside;
    }

    /**
     * 判断网络是否连接，同时判断设备是否在线。
     */
    public static boolean isDeviceConnected() {
        // Requires Wi-Fi, then sends one ping with a one-second deadline. If that fails, it falls
        // back to a device-info request, which counts as online when it returns non-null.
        // Exceptions other than UnreException from that request reach the caller.
        if (!NetworkUtils.isWifiConnected()) {
            UclLog.debug("UnreNetworkUtils", "[isDeviceConnect] not connect wifi");
            return false;
        }

        // host starts empty, so the ping always targets AppConfig.baseHost.
        String host = "";
        if (TextUtils.isEmpty(host)) {
            host = AppConfig.baseHost;
        }

        long lStartTime = new Date().getTime();
        // false runs the command without root; exit status 0 means a reply arrived.
        ShellUtils.CommandResult ping = ShellUtils.execCmd(String.format("ping -c 1 -w 1 %s", host), false);
        UclLog.debug("UnreNetworkUtils", "[isDeviceConnect] result:" + ping.result);
        if (ping.result == 0) {
            return true;
        }
        // ping不通时改用接口调用判断
        try {
            if (UnreTools.getDeviceInfo() == null) {
                long lEndTime = new Date().getTime();
                UclLog.info("UnreNetworkUtils", "[isDeviceConnect]Disconnect,spendTime=" + (lEndTime - lStartTime));
                return false;
            }
        } catch (UnreException e) {
            UclLog.info("UnreNetworkUtils", "[isDeviceConnect]connect fail");
            return false;
        }

        return true;
    }

    /**
     * Downloads objectName from a fixed bucket into localPath, using a client built per call from
     * the STS keys with 60-second timeouts. Returns false when keys are missing or any exception
     * occurs.
     */
    public static boolean downloadFromOss(Context context, String objectName, String localPath){
        UclLog.debug("OSSUpLoader", "[downloadObject]");
        AliYunKeys keys = AliYunHelper.instance.getKeys();
        if (keys == null) {
            UclLog.error("OSSUpLoader", "[downloadObject] GetYunKeys Fail");
            return false;
        }

        try {
            OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(keys.accessKeyId, keys.accessKeySecret, keys.securityToken);
            ClientConfiguration conf = new ClientConfiguration();
            // 超时设置，单位毫秒
            conf.setConnectionTimeout(60 * 1000);
            conf.setSocketTimeout(60 * 1000);

            String endpoint = AppConfig.aliyunOssEndpoint;

            OSSClient oss = new OSSClient(context, endpoint, credentialProvider, conf);

            // 获取指定文件流
            GetObjectResult ossObject = oss.getObject(new GetObjectRequest("unre-ucl360", objectName));

            // 获取文件长度
            UclLog.debug("OSSUpLoader", "Content-Length:" + ossObject.getContentLength());
            InputStream inputStream = ossObject.getObjectContent();

            // Paths ending in ".jpg" or ".JPG" go through writeBitmapByStream, and others through
            // writeFileByStream; the method returns that writer's result. Other spellings such as
            // ".Jpg" take the plain-file route.
            if (localPath.endsWith(".jpg") || localPath.endsWith(".JPG")) {
                // 写入本地文件
                return UnreTools.writeBitmapByStream(inputStream, localPath);
            } else {
                return UnreTools.writeFileByStream(inputStream, localPath);
            }
        } catch (ClientException clientException) {
            // 本地异常，如网络异常等
            UclLog.error("OSSUpLoader", "[downloadObject][ClientException] Cause:" + clientException.getCause());
            UclLog.error("OSSUpLoader", "[downloadObject][ClientException] error:" + clientException.getMessage());
        } catch (ServiceException serviceException) {
            // 服务异常
            UclLog.error("OSSUpLoader", "[downloadObject][OSSServiceException] RequestId:" + serviceException.getRequestId());
            UclLog.error("OSSUpLoader", "[downloadObject][OSSServiceException] ErrorCode:" + serviceException.getErrorCode());
            UclLog.error("OSSUpLoader", "[downloadObject][OSSServiceException] HostId:" + serviceException.getHostId());
            UclLog.error("OSSUpLoader", "[downloadObject][OSSServiceException] RawMessage:" + serviceException.getRawMessage());
        } catch (Exception e) {
            UclLog.error("OSSUpLoader", "[downloadObject] error:" + e.getMessage());
            UclLog.error("OSSUpLoader", "[downloadObject] cause:" + e.getCause());
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Uploads filePath under key to a fixed bucket with 30-second timeouts. Returns the key on
     * success, and null on missing keys or any exception. putObject is the SDK's synchronous call,
     * so this blocks until the transfer ends.
     */
    public static String uploadFileToOss(Context context, String filePath, String key) {
        AliYunKeys keys = AliYunHelper.instance.getKeys();
        if (keys == null) {
            UclLog.error("OSSUpLoader", "[uploadFile] GetYunKeys Fail");
            return null;
        }

        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(keys.accessKeyId, keys.accessKeySecret, keys.securityToken);
        ClientConfiguration conf = new ClientConfiguration();
        // 超时设置，单位毫秒
        conf.setConnectionTimeout(30 * 1000);
        conf.setSocketTimeout(30 * 1000);

        String endpoint = AppConfig.aliyunOssEndpoint;

        OSSClient oss = new OSSClient(context, endpoint, credentialProvider, conf);
        UclLog.info("OSSUpLoader", "[uploadFile] objectName:" + key);
        UclLog.info("OSSUpLoader", "[uploadFile] file:" + filePath);

        // 构造上传请求：bucket、objectName、本地文件路径
        PutObjectRequest put = new PutObjectRequest("unre-ucl360-services", key, filePath);

        try {
            oss.putObject(put);
            // The existence check is a separate request made only for this log line.
            UclLog.info("OSSUpLoader", "[uploadFile] Exist:" + oss.doesObjectExist("unre-ucl360-services", key));
            return key;
        } catch (ClientException clientException) {
            // 本地异常，如网络异常等
            UclLog.error("OSSUpLoader", "[uploadFile][ClientException] error:" + clientException.getMessage());
            UclLog.error("OSSUpLoader", "[uploadFile][ClientException] Cause:" + clientException.getCause());
        } catch (ServiceException serviceException) {
            // 服务异常
            UclLog.error("OSSUpLoader", "[uploadFile][ServiceException]RequestId:" + serviceException.getRequestId());
            UclLog.error("OSSUpLoader", "[uploadFile][ServiceException]ErrorCode:" + serviceException.getErrorCode());
            UclLog.error("OSSUpLoader", "[uploadFile][ServiceException]HostId:" + serviceException.getHostId());
            UclLog.error("OSSUpLoader", "[uploadFile][ServiceException]RawMessage:" + serviceException.getRawMessage());
        } catch (Exception e) {
            UclLog.error("OSSUpLoader", "[uploadFile]error:" + e.getMessage());
            UclLog.error("OSSUpLoader", "[uploadFile]cause:" + e.getCause());
        }

        return null;
    }

    /**
     * Builds the download URL from a fixed base and the key, and logs it; no request is made.
     */
    static public String buildDebugDownloadUrl(String key) {
        String downloadUrl = "https://files.example/" + key;
        UclLog.info("OSSUpLoader", "[generateDebugInfoUrl] downloadUrl:" + downloadUrl);
        return downloadUrl;
    }

    /**
     * 检测当前网络是否可用
     */
    static public HttpResult checkDeviceConnection(String host) {

        // Same probe as isDeviceConnected, but with a caller-chosen host and an HttpResult whose
        // message names the failing step. A null or empty host falls back to AppConfig.baseHost.
        if (!NetworkUtils.isWifiConnected()) {
            UclLog.debug("UnreNetworkUtils", "[isDeviceConnect] not connect wifi");
            return new HttpResult<>(false, "WIFI Not Connect");
        }

        if (TextUtils.isEmpty(host)) {
            host = AppConfig.baseHost;
        }

        // 对host做shell转义，避免命令注入
        String quotedHost = "'" + String.valueOf(host).replace("'", "'\\''") + "'";

        long lStartTime = new Date().getTime();
        // Wrapping the host in single quotes and rewriting each ' as '\'' keeps it one shell word;
        // a'b becomes 'a'\''b'.
        ShellUtils.CommandResult ping = ShellUtils.execCmd(String.format("ping -c 1 -w 1 %s", quotedHost), false);
        UclLog.debug("UnreNetworkUtils", "[isDeviceConnect] result:" + ping.result);
        if (ping.result == 0) {
            return new HttpResult<>(true, "");
        }
        // ping不通时改用接口调用判断
        try {
            if (UnreTools.getDeviceInfo() == null) {
                long lEndTime = new Date().getTime();
                UclLog.info("UnreNetworkUtils", "[isDeviceConnect]Disconnect,spendTime=" + (lEndTime - lStartTime));
                return new HttpResult<>(false, "getDeviceInfo request return null");
            }
        } catch (UnreException e) {
            UclLog.info("UnreNetworkUtils", "[isDeviceConnect]connect fail");
            // The failure message combines the UnreException's error code and message.
            return new HttpResult<>(false, "Ping Fail;getDeviceInfo Fail:" + e.getUnreErrorCode() + "Message:" + e.getUnreErrorMessage());
        }

        // Reached when the ping failed but the device-info request returned a non-null result.
        return new HttpResult<>(true, "");
    }
}
