/*
 * Keeps a per-device SQLite index of the directory tree read from a Bluetooth device, with one row
 * per file or folder keyed by cluster and device index. Creating the table also inserts a root row
 * for each device index from 0 to 2. insert then adds one page of a folder's listing at a time
 * under a parent row that must already exist, taking each child's level and path from that parent.
 * The two getUnLoapCompletePath methods find folders whose listing is unfinished and rebuild a
 * JL_DevicePath to them, and getChildCount sets the start index so reading resumes after the
 * children already stored. init must run before getInstance, and deleteDeviceData clears a device
 * so it can be scanned again.
 */
package com.jieli.bluetooth.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *  多设备本地数据管理 类似索引
 *  保存资源(音乐，录音)树型结构
 *  树型结构：
 *  -> 设备根路径
 *     -> 独立文件-1
 *     -> 独立文件-2
 *     -> 文件夹目录
 *        -> 文件夹-1
 *        -> 文件夹-1--音乐-1
 *       ->文件夹-1--音乐-2
 *
 *  数据库 查询添加资源
 *
 * */
public class JL_BletoothDBManager  extends SQLiteOpenHelper {

    /**
     * Single shared helper, set by init and returned by getInstance.
     */
    private static JL_BletoothDBManager mInstance = null;
    private static String tag = JL_BletoothDBManager.class.getSimpleName();

    private static final String DATABASE_NAME = "jl_bluetooth_fileitem.db";
    private static final int DEFAULT_FILEITEM_VERSION = 1;
    /**
     * Highest accepted device index, so indexes 0, 1 and 2 each get a root row, three in all.
     */
    private static final int MAX_DEVICE_INDEX = 2;

    private static final String DEVICE_TABLES = "devices_table";

    private static final String COLUMN_CLUSTER = "cluster";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_LEVEL = "level";
    /**
     * Cluster of the containing folder; root rows store -1 here, which marks them as having no
     * stored parent.
     */
    private static final String COLUMN_PARENT_CLUSTER = "parent_cluster";
    /**
     * Path ending in File.separator, built by appending a child's name and the separator to its
     * parent's path.
     */
    private static final String  COLUMN_PATH = "path";
    private static final String  COLUMN_REG = "reg";
    /**
     * Stored from isLove and read back as true only when the stored integer is 1.
     */
    private static final String  COLUMN_COLLECT = "collect";
    private static final String  COLUMN_DEVICE_INDEX = "device_index";
    /**
     * True once a folder's listing has been fully read. Regular files are stored as complete when
     * inserted, so only folders are ever looked up as unfinished.
     */
    private static final String  COLUMN_LOAD_COMPLETE = "load_complete";


    private Context mContext;

    /**
     * Creates the helper on the first call only; later calls keep the first instance and ignore
     * the new context.
     */
    public static void init(Context context){
        if(mInstance == null){
            mInstance = new JL_BletoothDBManager(context);
        }
    }

    /**
     * Throws a RuntimeException until init has run, so init must be called first.
     */
    public static JL_BletoothDBManager getInstance(){
        if(mInstance == null){
            throw new RuntimeException("数据库没有初始化");
        }
        return mInstance;
    }

    /**
     * Private, so the only instance is the one made by init.
     */
    private JL_BletoothDBManager(Context context){
        super(context,DATABASE_NAME,null,DEFAULT_FILEITEM_VERSION);
        this.mContext = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        createFileItemTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Because the table is created with "if not exists", an existing table and its rows are
        // kept. Root rows whose key already exists fail to insert, and SQLiteDatabase.insert
        // reports that by returning -1 rather than throwing.
        createFileItemTable(db);
    }

    private void createFileItemTable(SQLiteDatabase db){
        // The primary key on (cluster, device_index) lets each cluster number appear once per
        // device, while the same number may still appear for another device.
        String createTableSQL = "CREATE TABLE if not exists "+DEVICE_TABLES+
                "(cluster INT   NOT NULL  , name VARCHAR(255), level INT, parent_cluster INT, path VARCHAR(255),"
                +COLUMN_REG+" BOOLEAN, "+COLUMN_COLLECT+" BOOLEAN, "+COLUMN_DEVICE_INDEX+
                " INT, "+COLUMN_LOAD_COMPLETE+" BOOLEAN, PRIMARY KEY("+ COLUMN_CLUSTER+", "+COLUMN_DEVICE_INDEX+"))";
        db.execSQL(createTableSQL);

        // Runs for i = 0, 1, 2 because the bound is MAX_DEVICE_INDEX + 1. Each root row starts
        // with load_complete false, so the first scan of a device begins at its root.
        for(int i=0;i<MAX_DEVICE_INDEX+1;i++){
            ContentValues values = new ContentValues();
            JL_BluetoothRcspDeviceMusic.JL_DevicePath rootPath = JL_BluetoothRcsp.instantiate(null).getDeviceRootPath(i);
            values.put(COLUMN_CLUSTER,rootPath.getCurrentDirIndex());
            values.put(COLUMN_NAME,rootPath.getFileNameString());
            values.put(COLUMN_PARENT_CLUSTER, -1);
            values.put(COLUMN_REG,rootPath.isRegFile());
            values.put(COLUMN_COLLECT,rootPath.getFileItem().isLove());
            values.put(COLUMN_LOAD_COMPLETE,false);
            values.put(COLUMN_PATH,rootPath.getPathString());
            values.put(COLUMN_LEVEL,rootPath.getCurrentPathLevel());
            values.put(COLUMN_DEVICE_INDEX,i);
            db.insert(DEVICE_TABLES,null,values);
        }

    }

    /**
     * 插入文件列表数据
     * @param list 为同一目录下面多个文件
     * @param isEnd true 最后一包，标记当前目录文件数据读取结束。
     * */
    public boolean insert(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> list,boolean isEnd,int deviceIndex){
        // Throws for device indexes above MAX_DEVICE_INDEX before anything is read or written.
        checkDeviceIndex(deviceIndex);
        if(list == null || list.size() < 1){
            return false;
        }
        // Element 0 is the folder being listed, not a child. Only elements from index 1 onward are
        // stored, so a list of size 1 stores nothing but can still mark the folder complete.
        JL_BluetoothRcspDeviceMusic.JL_FileInfoItem parent = list.get(0);
        SQLiteDatabase db = getWritableDatabase();

        // COLUMN_PATH,LEVEL
        Cursor cursor = db.query(DEVICE_TABLES,null,COLUMN_CLUSTER + "=? and "+COLUMN_DEVICE_INDEX+" =?",new String[]{String.valueOf(parent.getCusterIndex()),""+deviceIndex},null,null,null);
        if(cursor == null){
            return false;
        }
        // The parent must be stored exactly once for this device, because its level and path are
        // copied into every child. Otherwise nothing is written and false is returned.
        if(cursor.getCount() != 1){//父目录查询失败 ，逻辑错误
            closeCoursor(cursor);
            return false;
        }
        cursor.moveToFirst();

        for(int i=1;i<list.size();i++){
            JL_BluetoothRcspDeviceMusic.JL_FileInfoItem info = list.get(i);
            ContentValues values = new ContentValues();
            values.put(COLUMN_CLUSTER,info.getCusterIndex());
            values.put(COLUMN_NAME,info.getFileName());
            values.put(COLUMN_PARENT_CLUSTER, parent.getCusterIndex());
            values.put(COLUMN_REG,info.isRegFile());
            values.put(COLUMN_COLLECT,info.isLove());
            // A regular file has nothing to list, so it is stored as complete. A folder starts
            // incomplete and becomes a candidate for getUnLoapCompletePath.
            values.put(COLUMN_LOAD_COMPLETE,info.isRegFile());
            int parentLevel = cursor.getInt(cursor.getColumnIndex(COLUMN_LEVEL));
            // Example: a parent at level 2 with path /music/ and a child named a.mp3 gives level 3
            // and path /music/a.mp3/, taking File.separator as /.
            values.put(COLUMN_LEVEL,parentLevel+1);
            values.put(COLUMN_DEVICE_INDEX,deviceIndex);
            String parentPath = cursor.getString(cursor.getColumnIndex(COLUMN_PATH));
            values.put(COLUMN_PATH,parentPath + info.getFileName() + File.separator);
            // Because conflicts are ignored, a repeated page does no harm: a child whose cluster
            // is already stored for this device keeps its first row and values.
            db.insertWithOnConflict(DEVICE_TABLES, null, values,SQLiteDatabase.CONFLICT_IGNORE);
        }

        //记录当前目录文件数据读取结束
        if(isEnd){
            ContentValues values = new ContentValues();
            values.put(COLUMN_LOAD_COMPLETE,true);
            String whereClauses = "cluster =? and device_index = ?";
            String[] whereArgs = new String[]{String.valueOf(parent.getCusterIndex()),""+deviceIndex};
            // Marks the parent, not its children, as complete. Without this step the parent would
            // keep being returned by getUnLoapCompletePath and read again.
            db.update(DEVICE_TABLES, values, whereClauses, whereArgs);
        }
        // The cursor stays open through the loop because each child reads the parent's level and
        // path from it.
        cursor.close();

        return true;
    }


    private void printAllData(int deviceIndex){
        // deviceIndex is only validated here; the query reads every device's rows.
        checkDeviceIndex(deviceIndex);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(DEVICE_TABLES,null,null,null,null,null,null);
        printCursor(cursor);
    }

    private void checkDeviceIndex(int deviceIndex){
        // Device indexes above 2 throw a RuntimeException.
        if(deviceIndex > MAX_DEVICE_INDEX){
            throw new RuntimeException("设备索引大于 MAX_DEVICE_INDEX："+MAX_DEVICE_INDEX);
        }
    }

    /**
     * 从数据中 读取没有把文件列表读取结束的目录或者文件
     * @param parentPath 指定查询的父路径
     * */
    public JL_BluetoothRcspDeviceMusic.JL_DevicePath getUnLoapCompletePath(JL_BluetoothRcspDeviceMusic.JL_DevicePath parentPath,int deviceIndex){
        checkDeviceIndex(deviceIndex);
        JL_BluetoothRcspDeviceMusic.JL_DevicePath devicePath = null;
        SQLiteDatabase db = getReadableDatabase();
        // Matches only unfinished folders (load_complete 0 and reg 0) directly under the given
        // path's current directory. The booleans are compared with "0" because ContentValues
        // stores them as integers 0 and 1.
        String where = COLUMN_LOAD_COMPLETE+"=?  and  "+COLUMN_PARENT_CLUSTER + " =?  and  " + COLUMN_REG + " =? and device_index = ?";
        String[] whereArgs = new String[]{"0", parentPath.getCurrentDirIndex()+"","0",""+deviceIndex};
        Cursor cursor = db.query(DEVICE_TABLES,null,where,whereArgs,null,null,null);
        if (cursor != null) {
            // Only the first matching row is used, and null is returned when no row matches.
            if(cursor.getCount() > 0) {
                cursor.moveToFirst();
                String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                int cluster = cursor.getInt(cursor.getColumnIndex(COLUMN_CLUSTER));
                int reg = cursor.getInt(cursor.getColumnIndex(COLUMN_REG));
                JL_BluetoothRcspDeviceMusic.JL_FileInfoItem infoItem = JL_BluetoothRcsp.instantiate(null).new JL_FileInfoItem(name, cluster, reg);
                devicePath = parentPath.copy();
                devicePath.append(infoItem);
            }
            closeCoursor(cursor);
        }
        return devicePath;
    }

    /**
     * 多台设备 时候区分设备 ，某一台设备 未扫描到的磁盘文件 直接，重其先 root 节点的第二层级 开始扫描。
     * 如 -root
     *    -AA
     *    -aaa.txt
     *    -/sdcard/aa/fff/aa.txt  未扫描完成
     * 返回：-AA
     *       -aaa.txt
     *       -aa
     *       -fff
     *       -aa.txt
     * 更新存储下一次的位置
     * */
    public JL_BluetoothRcspDeviceMusic.JL_DevicePath getUnLoapCompletePath(int deviceIndex){
        checkDeviceIndex(deviceIndex);
        JL_BluetoothRcspDeviceMusic.JL_DevicePath devicePath = null;
        SQLiteDatabase db = getReadableDatabase();
        String where = COLUMN_LOAD_COMPLETE+"=?  and  "  + COLUMN_REG + " =?  and " + COLUMN_DEVICE_INDEX + " =?";
        String[] whereArgs = new String[]{"0", "0","" + deviceIndex};
        // Grouping by level returns one row for each level. The path is rebuilt to the first row
        // of the result.
        Cursor cursor = db.query(DEVICE_TABLES,null,where,whereArgs,COLUMN_LEVEL,null,null);
        if (cursor != null) {
            if(cursor.getCount() > 0) {
                // Rebuilding starts from the device root path, and the intermediate folders and
                // then the target are appended to it.
                devicePath = JL_BluetoothRcsp.instantiate(null).getDeviceRootPath(deviceIndex);
                // 最上层深入查询
                cursor.moveToFirst();
                String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
                int cluster = cursor.getInt(cursor.getColumnIndex(COLUMN_CLUSTER));
                int reg = cursor.getInt(cursor.getColumnIndex(COLUMN_REG));
                JL_BluetoothRcspDeviceMusic.JL_FileInfoItem item = JL_BluetoothRcsp.instantiate(null).new JL_FileInfoItem(name, cluster, reg);
                int level = cursor.getInt(cursor.getColumnIndex(COLUMN_LEVEL));
                List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> items = new ArrayList<>();
                int parent = cursor.getInt(cursor.getColumnIndex(COLUMN_PARENT_CLUSTER));
                // Walks up level - 2 ancestors, each looked up by cluster, and prepends each one
                // so that items runs from the level-2 folder down to the direct parent. Example: a
                // target at level 4 with parent P at level 3, whose parent is Q at level 2. The
                // pass i=2 fetches P and the pass i=3 fetches Q, leaving items = [Q, P]. Ancestors
                // below level 2 are not added; the path starts from the root path instead.
                for(int i=2;i<level;i++) {
                    Cursor c = db.query(DEVICE_TABLES, null, COLUMN_CLUSTER + " =? and " + COLUMN_DEVICE_INDEX + " =?", new String[]{""+parent,""+deviceIndex}, COLUMN_LEVEL, null, null);
                    c.moveToFirst();
                    String parentName = c.getString(c.getColumnIndex(COLUMN_NAME));
                    int parentReg = c.getInt(c.getColumnIndex(COLUMN_REG));
                    int clusterParent = c.getInt(c.getColumnIndex(COLUMN_CLUSTER));
                    JL_BluetoothRcspDeviceMusic.JL_FileInfoItem parentItem = JL_BluetoothRcsp.instantiate(null).new JL_FileInfoItem(parentName, clusterParent, parentReg);
                    parent = c.getInt(c.getColumnIndex(COLUMN_PARENT_CLUSTER));
                    closeCoursor(c);
                    items.add(0, parentItem);
                }
                // 将中间的父路径 添加到 devicePath
                for(JL_BluetoothRcspDeviceMusic.JL_FileInfoItem model: items){
                    devicePath.append(model);
                }
                // A row at level 1 or lower is not appended, so the bare root path is returned for
                // it.
                if(level > 1) {
                    devicePath.append(item);
                }
                // The start index is one more than the number of children already stored under the
                // target, so the next request begins after them. For example, 10 stored children
                // give a start index of 11.
                long count = getChildCount(cluster,deviceIndex);
                devicePath.setStartIndex((int) count);
            }
            closeCoursor(cursor);
        }
        return devicePath;
    }

    /**
     * 查询parent 下的子目录
     * 仅仅查询本次目录一下信息
     * 包含 文件夹，独立文件
     * */
    public List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> queryByParentPath(JL_BluetoothRcspDeviceMusic.JL_DevicePath parentPath,int deviceIndex,boolean isRegFile){
        return queryByParentCluster(parentPath.getCurrentDirIndex(),deviceIndex,isRegFile);
    }

    /**
     * 查询指定目录下的 子目录
     * */
    public List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> queryByParentCluster(int parentCluster,int deviceIndex,boolean isRegFile){
        checkDeviceIndex(deviceIndex);
        List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> items = null;
        SQLiteDatabase db = getReadableDatabase();
        String where = COLUMN_REG+" = ? " +" and "+COLUMN_PARENT_CLUSTER + " =? and " +COLUMN_DEVICE_INDEX+" = ?";
        // isRegFile selects files (1) or folders (0), so one call never returns both kinds.
        String[] args = new String[]{(((isRegFile)?"1":"0")),parentCluster+"",""+deviceIndex};
        Cursor cursor = db.query(DEVICE_TABLES,null,where,args,null,null,null);
        if (cursor == null) {
            return null;
        }

        // An empty result gives null rather than an empty list, so callers must check for null.
        if(cursor.getCount() < 1){
            cursor.close();
            return null;
        }
        items = new ArrayList<>();
        cursor.moveToFirst();
        do{
            String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
            int cluster = cursor.getInt(cursor.getColumnIndex(COLUMN_CLUSTER));
            int reg =  cursor.getInt(cursor.getColumnIndex(COLUMN_REG));
            boolean love = (cursor.getInt(cursor.getColumnIndex(COLUMN_COLLECT)) == 1);
            JL_BluetoothRcspDeviceMusic.JL_FileInfoItem item = JL_BluetoothRcsp.instantiate(null).new JL_FileInfoItem(name, cluster, reg);
            item.setLove(love);
            items.add(item);
        }while(cursor.moveToNext());
        closeCoursor(cursor);
        return items;
    }

    /**
     * 根据设备索引查询文件信息
     * */
    public List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> queryByDeviceIndex(int deviceIndex,boolean isRegFile){
        checkDeviceIndex(deviceIndex);
        List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> items = null;
        SQLiteDatabase db = getReadableDatabase();
        // Matches every row of the device with the chosen kind at any depth, including the root
        // row when its reg flag matches. Both values put into the SQL are ints or fixed literals.
        String sql = "SELECT * FROM " + DEVICE_TABLES + " WHERE "+COLUMN_DEVICE_INDEX+" = "+deviceIndex+" and "+COLUMN_REG+ " = "+((isRegFile)?"1":"0");
        Cursor cursor = db.rawQuery(sql,null);
        if (cursor == null) {
            return null;
        }

        if(cursor.getCount() < 1){
            closeCoursor(cursor);
            return null;
        }
        items = new ArrayList<>();
        cursor.moveToFirst();
        do{
            String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
            int cluster = cursor.getInt(cursor.getColumnIndex(COLUMN_CLUSTER));
            int reg =  cursor.getInt(cursor.getColumnIndex(COLUMN_REG));
            boolean love = (cursor.getInt(cursor.getColumnIndex(COLUMN_COLLECT)) == 1);
            JL_BluetoothRcspDeviceMusic.JL_FileInfoItem item = JL_BluetoothRcsp.instantiate(null).new JL_FileInfoItem(name, cluster, reg);
            item.setLove(love);
            items.add(item);
        }while(cursor.moveToNext());
        closeCoursor(cursor);
        return items;
    }

    /**
     * 返回父目录 子文件的个数
     * */
    public long getChildCount(JL_BluetoothRcspDeviceMusic.JL_DevicePath parentPath,int deviceIndex){
        // A null path gives -1, which is distinct from the 1 that the cluster overload returns for
        // a folder with no stored children.
        if(parentPath == null){
            return -1;
        }
        return getChildCount(parentPath.getCurrentDirIndex(),deviceIndex);
    }

    /**
     * Counts every stored child of either kind and returns that count plus one. 1 is also returned
     * when there is no cursor or no row. Example: 3 folders and 7 files under the cluster give 11.
     */
    public long getChildCount( int parentCluster,int deviceIndex){
        checkDeviceIndex(deviceIndex);
        String sql = "select count(*) from " + DEVICE_TABLES + " where "+COLUMN_PARENT_CLUSTER+ "  =? and  "+COLUMN_DEVICE_INDEX +" = ?";
        long count = 1;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{parentCluster+"",""+deviceIndex});
        if (cursor == null) {
            return count;
        }
        if(cursor.getCount() < 1){
            closeCoursor(cursor);
            return count;
        }
        cursor.moveToFirst();
        count+=cursor.getLong(0);
        closeCoursor(cursor);
        return count;
    }

    /**
     * 删除设备 非根文件夹 数据
     * */
    public void deleteDeviceData(int deviceIndex){
        checkDeviceIndex(deviceIndex);
        SQLiteDatabase db = getWritableDatabase();
        // Removes every row of this device whose cluster is positive. Rows with cluster 0 or
        // below, and all other devices' rows, are kept.
        String sql = "delete  from "+DEVICE_TABLES + " where " + COLUMN_CLUSTER + " >0 and " + COLUMN_DEVICE_INDEX + " = " + deviceIndex;
        db.execSQL(sql);
        // Reopens the cluster 0 row so that getUnLoapCompletePath(deviceIndex) finds it again and
        // a new scan starts from there.
        sql = "update  "+DEVICE_TABLES + " set " + COLUMN_LOAD_COMPLETE + " = 0"
                + " where " + COLUMN_CLUSTER + " = 0"
                + " and " + COLUMN_DEVICE_INDEX + " = "
                + deviceIndex;
        db.execSQL(sql);
    }

    /**
     * Null-safe close, so the query results can be passed to it without a prior check.
     */
    private void closeCoursor(Cursor cursor){
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Logs each row at error level and closes the cursor on every path except a null cursor.
     */
    private void printCursor(Cursor cursor){
        if(cursor == null){
            return;
        }
        if(cursor.getCount() < 1){
            cursor.close();
            return;
        }
        cursor.moveToFirst();
        do{
            int cluster = cursor.getInt(cursor.getColumnIndex(COLUMN_CLUSTER));
            String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
            String parent_cluster = cursor.getString(cursor.getColumnIndex(COLUMN_PARENT_CLUSTER));
            String path =  cursor.getString(cursor.getColumnIndex(COLUMN_PATH));
            int reg = cursor.getInt(cursor.getColumnIndex(COLUMN_REG));
            int collect = cursor.getInt(cursor.getColumnIndex(COLUMN_COLLECT));
            int level = cursor.getInt(cursor.getColumnIndex(COLUMN_LEVEL));
            int loadComplete = cursor.getInt(cursor.getColumnIndex(COLUMN_LOAD_COMPLETE));
            Log.e(tag,COLUMN_CLUSTER + " :" + cluster +"\t"
                    + COLUMN_NAME +" :" + name+ "\t"
                    + COLUMN_PARENT_CLUSTER +" :" +parent_cluster+"\t"
                    + COLUMN_PATH +" :" +path+"\t"
                    + COLUMN_REG +" :" +reg+"\t"
                    + COLUMN_COLLECT +" :" +collect+"\t"
                    + COLUMN_LEVEL +" :" +level+"\t"
                    + COLUMN_LOAD_COMPLETE +" :" +loadComplete);
        }while(cursor.moveToNext());
        cursor.close();
    }
}
