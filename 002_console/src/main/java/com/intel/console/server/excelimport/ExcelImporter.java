/*
 * Imports device inventory from uploaded Excel workbooks and reports per-row results back into the
 * same file. saveFile stores an upload under the data directory with a random name. beginImport
 * opens it, decrypting with a password when one is given, finds each sheet's header row, turns
 * every data row into a RowData and queues one IdentifyAndAddTask per row. An ImportThreadPoolTask
 * on a second pool runs all row tasks, writes OK or Failed into the result column, moves
 * successful servers into named enclosures and raises one warning event per rack. The task list is
 * shared state behind a read-write lock; launch must run before any import because it creates both
 * pools, and close shuts them down and clears the list.
 */
package com.intel.console.server.excelimport;

import com.intel.console.server.bean.dcModel.GeneralTaskInfo;
import com.intel.console.server.bean.dcModel.ImportExcelResponseData;
import com.intel.console.server.bean.dcModel.ImportTaskInfo;
import com.intel.console.server.database.DatabaseAccess;
import com.intel.console.server.event.CustomizedPredefinedEventType;
import com.intel.console.server.event.EventReqHandler;
import com.intel.console.server.exception.ConsoleDbException;
import com.intel.console.server.exception.ConsoleFileFormatException;
import com.intel.console.server.exception.ConsoleFileNotFoundException;
import com.intel.console.server.exception.ConsoleInvalidLicenseException;
import com.intel.console.server.exception.ConsoleIoException;
import com.intel.console.server.exception.ConsolePasswordCheckException;
import com.intel.console.server.exception.ConsoleSecurityException;
import com.intel.console.server.exception.ConsoleStubException;
import com.intel.console.server.global.DeviceType;
import com.intel.console.server.infrastructure.AppLogger;
import com.intel.console.server.infrastructure.ConsoleThreadPoolExecutor;
import com.intel.console.server.infrastructure.DcmStub;
import com.intel.console.server.infrastructure.resource.ConsoleResource;
import com.intel.console.server.license.LicenseManager;
import com.intel.dcm.api.constants.EntityType;
import com.intel.dcm.api.helpers.CustomAttributeDef;
import com.intel.dcm.intf.plugin.helpers.EntityProperty;
import com.intel.dcm.intf.plugin.helpers.SeverityLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.poifs.crypt.Decryptor;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelImporter {
    /**
     * Lazily created singleton; close also reaches the task list through this field.
     */
    static ExcelImporter instance = null;

    /**
     * The execution pool runs the per-row tasks and the task pool runs one ImportThreadPoolTask
     * per imported file; both sizes and the timeout go to the pool factory in launch.
     */
    private static final int IMPORT_EXECUTION_THREAD_POOL_SIZE = 20;
    private static final int IMPORT_TASK_THREAD_POOL_SIZE = 10;
    private static final int THREAD_POOL_TIMEOUT = 30000;  //30 seconds
    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ExcelImporter getInstance() throws ConsoleDbException, ConsoleSecurityException {
        if ( instance == null ) {
            instance = new ExcelImporter();
        }
        return instance;
    }

    // Table Headers
    public enum TABLE_HEADER {
        /**
         * Header names are matched against header-row cells after trimming and upper-casing, so "
         * Name " and "name" both map to NAME; a string cell that matches no constant is tried as a
         * custom attribute header instead.
         */
        NAME,
        TYPE,
        ADDRESS,
        DERATEDPOWER,
        USERNAME,
        PASSWORD,
        KEY,
        PATH,
        AUTHENTICATEENTITY,
        SNMPCOMMUNITYSTRING,
        SNMPENCRYPTIONPASSWORD,
        SNMPAUTHENTICATIONPROTOCOL,
        SNMPENCRYPTIONPROTOCOL,
        HTTPSPORT,
        SSHPORT,
        DISTINGUISHEDNAME,
        RACK,
        ROW,
        ROOM,
        DC,
        SIZE,
        LOCATION,
        MODEL,
        TYPICALPOWER,
        IDLEPOWER,
        PEAKPOWER,
        /**
         * Column that receives OK, Failed or blank per row; when a sheet has no RESULT header,
         * parseSheetData appends one.
         */
        RESULT,
        ENCLOSURE,
        OSTYPE,
        OSADDRESS,
        OSUSERNAME,
        OSPASSWORD,
        RACKCAPACITY,
        RACKPOWERCAPACITY,
        OSSSHPORT,
        DCPOWERCAPACITY,
        ROOMPOWERCAPACITY,
        ROWPOWERCAPACITY,
        GRIDY,
        GRIDX,
        RACKDIRECTION,
        NAMEPLATEPOWER,
        REPORTINLETTEMP,
        PDUMACADDRESS,
        DESCRIPTION,
        CABINETPDUPOWERCAPACITY,
        WIDTH,
        HEIGHT,
        START_X,
        START_Y,
        BIRTHDAY,
        /**
         * Maps to the logical group column of a row.
         */
        GROUP,
        CUSTOM_MGMTCONSOLEURL
    }

    /**
     * Tasks shown by getImportTaskList; launch replaces this list with the persisted tasks,
     * beginImport appends, deleteImportTask removes, and close clears it, each under
     * import_task_list_rw_lock.
     */
    LinkedList<ImportTaskInfo> import_task_list = new LinkedList<ImportTaskInfo>();
    /**
     * getImportTaskList takes the read lock; launch, beginImport, deleteImportTask and close take
     * the write lock.
     */
    ReentrantReadWriteLock import_task_list_rw_lock = new ReentrantReadWriteLock();

    /**
     * Relative to the process working directory; holds both the uploaded workbooks and the result
     * workbooks, which are the same files overwritten in place.
     */
    private static final String directoryName = "." + File.separator + "data_files" + File.separator;
    /**
     * Runs the IdentifyAndAddTask instances of every import; created in launch and set to null in
     * close.
     */
    private static ExecutorService threadPoolExecutor;
    /**
     * Runs one ImportThreadPoolTask per import; created in launch, so beginImport cannot submit
     * before launch has run.
     */
    private static ExecutorService taskThreadPoolExecutor;

    /**
     * Task id to task, filled by beginImport right after addImportTask, so the key is whatever id
     * the task carries at that point.
     */
    public static HashMap<Integer, ImportTaskInfo> importTaskInfos = new HashMap<>();
    /**
     * A header ending in this suffix names a custom attribute explicitly, e.g. "Owner*" is looked
     * up as "Owner" among all custom attributes.
     */
    private static final String customFieldSuffix = "*";
    /**
     * Refreshed at the start of each beginImport and read by setCustomFieldIndex while headers are
     * parsed; beginImport is synchronized, so one import's parsing uses the list it loaded.
     */
    private static CustomAttributeDef[] customFields;

    /**
     * Joined with the user id into the stored name, e.g. a random UUID followed by "-usrid-7" and
     * the file extension.
     */
    public static final String FILE_NAME_USER_SUFFIX = "-usrid-";


    static {
        // Runs once when the class loads; mkdir creates only the last level, whose parent is the
        // working directory.
        File directory = new File(directoryName);
        if (!directory.exists()) {
            directory.mkdir();
        }
    }
    // save the file to disk and return the file name in server
    public String saveFile(InputStream in, String partName, int userID) throws IOException, ConsoleFileNotFoundException, ConsoleIoException {

        // Copies the upload byte by byte to a new file and returns its server-side name. The
        // extension is everything from the last ".xls" in partName: "report.xlsx" keeps ".xlsx",
        // "a.xls.bak" keeps ".xls.bak", and "data.csv" gets ".xls". The input stream is not closed
        // here, so the caller keeps ownership of it.
        FileOutputStream op = null;
        String localName = null;

        try {
            // A random UUID keeps concurrent uploads, even of the same part name, from overwriting
            // each other.
            localName = UUID.randomUUID().toString().concat(FILE_NAME_USER_SUFFIX + userID);
            // copy request data into local file

            int extensionPos = partName.lastIndexOf(".xls");
            if (extensionPos != -1) {
                localName = localName.concat(partName.substring(extensionPos));
            } else {
                localName = localName.concat(".xls"); //by default
            }
            // The extension comes from the client-supplied part name and may hold path separators;
            // dataFilePath throws FileNotFoundException when the result leaves the data directory,
            // which surfaces as ConsoleFileNotFoundException.
            op = new FileOutputStream(dataFilePath(localName));

            int tmp = -1;
            // Single-byte reads and writes; the loop ends only at end of stream, so the whole part
            // is stored.
            while ((tmp = in.read()) != -1) {
                op.write(tmp);
            }

        } catch (FileNotFoundException e) {
            // Read and open failures are passed on to the caller, so no name is returned for a
            // file that may be missing or partial.
            throw new ConsoleFileNotFoundException(ConsoleResource.getMessage("file_not_found"), -1911291886);
        } catch (IOException e) {
            // Read failures also end here, after which the partly written file stays on disk under
            // a name no caller receives.
            throw new ConsoleIoException(ConsoleResource.getMessage("io_exception"), -1911291900);
        } finally {
            // A close failure is ignored because every byte has already been handed to the stream.
            if (op != null) {
                try {
                    op.close();
                } catch (IOException e) {

                }
            }
        }

        // Callers pass this name back to beginImport, getResultFile and deleteResultFile.
        return localName;
    }

    // resolve a file name against the data directory, refusing names that lead outside it
    private static String dataFilePath(String fileName) throws IOException {
        // Both paths are resolved canonically, so "../x" or a symbolic link leading elsewhere
        // fails the prefix test, and a name resolving to the directory itself, such as ".", is
        // refused as well.
        File base = new File(directoryName).getCanonicalFile();
        File file = new File(directoryName + fileName).getCanonicalFile();
        if (!file.toPath().startsWith(base.toPath()) || file.equals(base)) {
            throw new FileNotFoundException(fileName);
        }
        // Returns the unresolved relative path, not the canonical one, so callers open the same
        // string form used elsewhere in the class.
        return directoryName + fileName;
    }


    /**
     * Second stage of an import, run on the task pool: waits for all row tasks of one file, then
     * writes their outcomes into the saved workbook and records the task as finished.
     */
    private class ImportThreadPoolTask implements Runnable, Serializable {
        private static final long serialVersionUID = 4835135114624617092L;

        /**
         * Shared with every row task and with import_task_list, so progress changes made elsewhere
         * show up in getImportTaskList.
         */
        ImportTaskInfo task;
        /**
         * Row tasks in sheet and row order, as built by beginImport.
         */
        ArrayList<IdentifyAndAddTask> identifyAndAddTasks;

        public ImportThreadPoolTask(ImportTaskInfo task, ArrayList<IdentifyAndAddTask> identifyAndAddTasks) {
            this.task = task;
            this.identifyAndAddTasks = identifyAndAddTasks;
        }

        /**
         * Result writing needs the workbook saved by beginImport, which already holds the result
         * column and blanked credential cells.
         */
        public void run() {

            List<Future<ImportExcelResponseData>> results = null;
            // Rack id to a list of device names, each written as a leading space, the name and a
            // trailing comma.
            Hashtable<Integer, StringBuffer> eventRackList = new Hashtable<Integer, StringBuffer>();

            try {
                // invokeAll blocks until every row task has finished or failed; if this thread is
                // interrupted, results stays null and the whole block below, including the final
                // database update, is skipped.
                results = threadPoolExecutor.invokeAll(identifyAndAddTasks);
            } catch (InterruptedException e) {
                AppLogger.error(e.getMessage());
            }

            Workbook wb = null;
            InputStream dataStream = null;
            if (results != null) {
                try {
                    // Load excel file
                    dataStream = new FileInputStream(directoryName + task.getFileName());
                    wb = WorkbookFactory.create(dataStream);

                    // Write result
                    for (Future<ImportExcelResponseData> result : results) {

                        try {
                            // get rethrows a failed row task's exception wrapped; the catch below
                            // logs it and moves on, so one bad row does not stop the others.
                            ImportExcelResponseData data = result.get();

                            // Collect rack list for sending event
                            if (data.getId() != -1 && // Import success
                                    (data.getAssociatedRack() !=-1) &&
                                    (data.isNeedSendEvent())) {
                                // Only successful rows attached to a rack and flagged for an event
                                // are collected; e.g. devices A and B on rack 12 give " A, B,"
                                // under key 12.
                                StringBuffer nameList = eventRackList.get(data.getAssociatedRack());
                                if (nameList == null) {
                                    nameList = new StringBuffer();
                                }
                                nameList.append(' ');
                                nameList.append(data.getName());
                                nameList.append(',');
                                eventRackList.put(data.getAssociatedRack(), nameList);
                            }

                            // Non-OK rows are traced with their address and error text; their cell
                            // still gets written below.
                            if (data.getResultCode() != ImportExcelResponseData.RESULT_CODE_OK) {
                                AppLogger.trace("Import device error, name:" + data.getName() + " address:" + data.getAddress() + " error:" + data.getResultString() +
                                        ", " + data.getErrorMessage());
                            }
                            // Write result data
                            ImportExcelData excelInfo = data.getExcelData();
                            // Rows without Excel position data leave the sheet untouched.
                            if ( excelInfo != null ) {
                                // Sheet and row indexes were recorded by beginImport from this
                                // same workbook, so the row exists; createCell replaces any cell
                                // already at the result index.
                                Row row = wb.getSheetAt(excelInfo.getSheetIndex()).getRow(excelInfo.getRowIndex());
                                Cell resultCell = row.createCell(excelInfo.getResultIndex());
                                resultCell.setCellType(CellType.STRING);
                                if (data.getResultCode() == ImportExcelResponseData.RESULT_CODE_OK) {
                                    resultCell.setCellValue("OK");
                                }else if ( data.getResultCode() == ImportExcelResponseData.RESULT_CODE_ALREADY_CANCELLED ) {
                                    // Cancelled rows get a blank result rather than Failed.
                                    resultCell.setCellValue("");
                                }else {
                                    // Each failed row gets its own new style with a solid red
                                    // fill.
                                    CellStyle style = wb.createCellStyle();
                                    style.setFillForegroundColor(IndexedColors.RED.getIndex());
                                    style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                                    resultCell.setCellValue("Failed");
                                    resultCell.setCellStyle(style);
                                }
                            }

                            // Process enclosure information
                            if (data.getResultCode() == ImportExcelResponseData.RESULT_CODE_OK &&
                                    data.getEnclosureName() != null &&
                                    (data.getDeviceType().equalsIgnoreCase(DeviceType.Server.name())
                                            || data.getDeviceType().equalsIgnoreCase(DeviceType.Blade.name())
                                            || data.getDeviceType().equalsIgnoreCase("Unmanaged server"))) {
                                // Only OK rows with an enclosure name whose type is Server, Blade
                                // or "Unmanaged server", compared case-insensitively, are moved
                                // under an enclosure.
                                processEnclosureInfo(data.getId(), data.getEnclosureName());
                            }
                        } catch (Exception e) {
                            // Catching per row keeps later rows written even when one row's data
                            // or cell update fails.
                            AppLogger.error(e.getMessage());
                        }
                    }

                    // Send event for devices without power monitoring capability
                    for (Integer i : eventRackList.keySet()) {
                        // Turns the collected list into prose: " A, B, C," loses its last comma to
                        // " A, B, C", then the last remaining comma becomes " and", giving " A, B
                        // and C"; a single " A," becomes " A" and stays that way.
                        StringBuffer nameList = eventRackList.get(i);
                        if (nameList.length() > 1) {
                            nameList.deleteCharAt(nameList.length() - 1);
                            int index = nameList.lastIndexOf(",");
                            if (index > 0) {
                                nameList.replace(index, index + 1, " and");
                            }
                        }
                        String msg = String.format(
                                "Device%s do(es) not have power monitoring capability. Please specify power estimator(s) for the device(s).",
                                nameList.toString());
                        try {
                            // One warning event per rack, dated now, listing every collected
                            // device on it.
                            EventReqHandler.sendCustomizedPredefinedEvent(
                                    i,
                                    CustomizedPredefinedEventType.DEVICES_WITHOUT_PWR_MONITORING
                                            .toString(),
                                    SeverityLevel.WARNING,
                                    CustomizedPredefinedEventType.DEVICES_WITHOUT_PWR_MONITORING
                                            .get_value(),
                                    new Date(), msg);
                        } catch (ConsoleDbException e) {
                            AppLogger.error(e.getMessage());
                        } catch (ConsoleStubException e) {
                            AppLogger.error(e.getMessage());
                        }
                    }


                } catch (Throwable t) {
                    // Any failure while loading or writing is only logged; the finally block still
                    // marks the task finished.
                    AppLogger.error(t.getMessage());
                } finally {
                    // Overwrites the upload with the annotated workbook, then marks the task 100
                    // percent, not running and ended, and persists it; when loading failed, wb is
                    // null and only the task state is updated.
                    FileOutputStream op = null;
                    try {
                        if (wb != null) {
                            op = new FileOutputStream(directoryName + task.getFileName());
                            wb.write(op);
                            wb = null;
                        }
                        task.setProgress(100);
                        task.setRunning(false);
                        task.setEnd_date(new Date());
                        DatabaseAccess.getInstance().editImportTask(task);
                    } catch (Exception ee) {
                        AppLogger.error(ee.getMessage());
                    } finally {
                        // Output is closed before the input stream; close failures on either are
                        // ignored.
                        try {
                            if (op != null) {
                                op.close();
                            }
                        } catch (IOException ee) {
                        }
                        try {
                            if (dataStream != null) {
                                dataStream.close();
                            }
                        } catch (IOException ee) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns copies of the tasks owned by userId. For a running task, progress is recomputed from
     * counts, e.g. 10 failed plus 20 succeeded of 40 requested gives 75; while below 100, elapsed
     * seconds since creation are stored on both copy and original. The copies are then written
     * back in one batch. Exceptions inside the locked block are swallowed, so the caller gets
     * whatever was collected.
     */
    public ArrayList<GeneralTaskInfo> getImportTaskList(int userId) {
        import_task_list_rw_lock.readLock().lock();
        ArrayList<GeneralTaskInfo> ret = new ArrayList<GeneralTaskInfo>();
        try {
            for( ImportTaskInfo task : import_task_list ){
                GeneralTaskInfo taskCopy = new GeneralTaskInfo(task);
                // The copy is made before the owner test, so tasks of other users are copied and
                // then dropped.
                if (userId != task.getOwnerId()) continue;
                if( taskCopy.isRunning() ){
                    taskCopy.setProgress( (taskCopy.getFailCount()+taskCopy.getSuccessCount())*100/taskCopy.getRequestCount() );
                    if( taskCopy.getProgress() != 100 ){
                        long elapsed = (new Date().getTime() - taskCopy.getCreate_date().getTime())/1000;
                        taskCopy.setElapsed( elapsed );
                        task.setElapsed( elapsed);
                    }
                }
                ret.add( taskCopy );
            }
            try {
                // Persists every returned copy, finished ones included; a database failure is only
                // logged and the list is still returned.
                DatabaseAccess.getInstance().updateImportTaskBatch(ret);
            } catch (Throwable t) {
                AppLogger.error( t.getMessage() );
            }
        } catch( Exception e ){
        } finally{
            import_task_list_rw_lock.readLock().unlock();
        }
        return ret;
    }

    /**
     * Deletes from the database first, then, under the write lock, removes the first task with
     * this id and its result file. If the database call throws, nothing in memory changes; if no
     * task matches, only the database row goes.
     */
    public void deleteImportTask(int taskId) throws ConsoleDbException, ConsoleSecurityException {
        DatabaseAccess.getInstance().deleteImportTask(taskId);
        import_task_list_rw_lock.writeLock().lock();
        try {
            for (ImportTaskInfo task : import_task_list) {
                if (task.getTaskId() == taskId) {
                    //After we delete the import task we should delete the import result too.
                    deleteResultFile(task.getFileName());
                    // The break right after remove is needed because continuing a for-each over a
                    // LinkedList after removing from it throws ConcurrentModificationException.
                    import_task_list.remove(task);
                    break;
                }
            }
        } finally {
            import_task_list_rw_lock.writeLock().unlock();
        }
    }


    /**
     * Delegates with user id -1, which makes the four-argument form run the license check on each
     * sheet.
     */
    public synchronized void beginImport(String password, String fileName, String originalFileName) throws ConsolePasswordCheckException, ConsoleFileFormatException, ConsoleIoException, ConsoleFileNotFoundException, IOException, ConsoleInvalidLicenseException, ConsoleStubException {
    	beginImport(password, fileName, originalFileName, -1);
    }

    /**
     * Opens the stored workbook, builds one row task per named data row, saves the workbook with
     * its result column and blanked credential cells, registers the task and submits it to the
     * task pool. Only rows with a non-empty name count; a file with none ends as a format error
     * and is deleted. Password problems become ConsolePasswordCheckException, I/O problems
     * ConsoleIoException, and unexpected exceptions are wrapped in RuntimeException.
     */
    public synchronized void beginImport(String password, String fileName, String originalFileName, int userId) throws ConsolePasswordCheckException, ConsoleFileFormatException, ConsoleIoException, ConsoleFileNotFoundException, IOException, ConsoleInvalidLicenseException, ConsoleStubException {

        // get the custom fields
        customFields = DcmStub.enumerateCustomAttributes(true);

        Workbook wb;
        InputStream dataStream = null;

        try {

            // dataFilePath refuses names that resolve outside the data directory before anything
            // is read.
            dataStream = new FileInputStream(dataFilePath(fileName));

            // An empty password is treated like none and goes straight to WorkbookFactory.
            if( password != null && !password.isEmpty() ){
                // For .xlsx names the encrypted OOXML container is tried first; on IOException the
                // file is reopened and read as a password-protected binary .xls instead.
                if (fileName.endsWith("xlsx")) {
                    try {
                        POIFSFileSystem poiFs = new POIFSFileSystem(dataStream);
                        EncryptionInfo info = new EncryptionInfo(poiFs);
                        Decryptor d = Decryptor.getInstance(info);
                        d.verifyPassword(password);
                        dataStream.close();
                        dataStream = d.getDataStream(poiFs);
                        wb = WorkbookFactory.create(dataStream);
                    } catch (IOException e) {
                        if (dataStream != null) {
                            dataStream.close();
                        }
                        // The stream is reopened because the failed attempt already consumed it;
                        // this path is the one dataFilePath accepted above.
                        dataStream = new FileInputStream(directoryName + fileName);
                        POIFSFileSystem pois = new POIFSFileSystem(dataStream);
                        // The password is set only around the HSSFWorkbook constructor and reset
                        // to null right after, so later reads do not pick it up.
                        Biff8EncryptionKey.setCurrentUserPassword(password);
                        wb = new HSSFWorkbook(pois);
                        Biff8EncryptionKey.setCurrentUserPassword(null);
                    }
                }else{ //Is *.xls, avoid read file twice.
                    // For other names the binary .xls format is tried first; an
                    // IllegalArgumentException makes it retry the file as an encrypted OOXML
                    // container.
                    try{
                        POIFSFileSystem pois = new POIFSFileSystem(dataStream);
                        Biff8EncryptionKey.setCurrentUserPassword(password);
                        wb = new HSSFWorkbook(pois);
                        Biff8EncryptionKey.setCurrentUserPassword(null);
                    } catch (IllegalArgumentException ie) { 
                      //if using the password to decrypt , the issue of the message has suggested "neither an OLE2 stream, nor an OOXML stream" use this code
                      //to avoid using to decrypt the file which is not encrypted
                        if (dataStream != null) {
                            dataStream.close();
                        }
                        dataStream = new FileInputStream(directoryName + fileName);
                        POIFSFileSystem poiFs = new POIFSFileSystem(dataStream);
                        EncryptionInfo info = new EncryptionInfo(poiFs);
                        Decryptor d = Decryptor.getInstance(info);
                        d.verifyPassword(password);
                        dataStream.close();
                        dataStream = d.getDataStream(poiFs);
                        wb = WorkbookFactory.create(dataStream);
                    }
                }
            }else{
                // Without a password, WorkbookFactory detects the format itself.
                wb = WorkbookFactory.create(dataStream);
            }

            // Becomes true once any row has a non-empty name; reaching the save below therefore
            // means at least one row task was queued.
            boolean hasValidSheetData = false;

            ArrayList<IdentifyAndAddTask> identifyAndAddTasks = new ArrayList<>();

            // Created before the sheet loop so every row task can refer to it; it is registered
            // only after the workbook has been saved.
            ImportTaskInfo importTask = new ImportTaskInfo();
            importTask.setFileName(fileName);
            importTask.setOriginalName(originalFileName);


            // Sheets are parsed independently; a sheet without a row holding both NAME and TYPE
            // headers yields null and is skipped.
            for (int sheetIndex = 0; sheetIndex < wb.getNumberOfSheets(); ++sheetIndex) {

                Sheet sheet = wb.getSheetAt(sheetIndex);
                SheetData sheetData = parseSheetData(sheet);
                if (sheetData != null) {
                    int nodeCount = 0;
                    // get data rows
                    for (int rowIndex = sheetData.getFirstDataRowNumber(); rowIndex <= sheet.getLastRowNum(); ++rowIndex) {
                        Row row = sheet.getRow(rowIndex);
                        if (row == null || row.getPhysicalNumberOfCells() == 0) {
                            continue;
                        }

                        // Parse data
                        RowData rowData = parseRowData(sheetData, row);

                        // Ignore invalid line
                        if ( rowData == null ||
                                rowData.getName() == null ||
                                rowData.getName().isEmpty()){
                            continue;
                        }
                        // tell whether the sheet is valid
                        if ( !hasValidSheetData ) {
                            hasValidSheetData = true;
                        }

						// Counts rows that name a DC, room, row and rack; the count restarts for
						// each sheet.
						if (rowData.getDc() != null && !rowData.getDc().isEmpty() && rowData.getRoom() != null && !rowData.getRoom().isEmpty() && rowData.getRow() != null
								&& !rowData.getRow().isEmpty() && rowData.getRack() != null && !rowData.getRack().isEmpty()) {
							nodeCount++;
                        }

                        // Create task
                        identifyAndAddTasks.add(new IdentifyAndAddTask(rowData,
                                                                       new ImportExcelData(sheetIndex, rowIndex, sheetData.getResultColumnIndex()),
                                                                       importTask,
                                                                        userId));
                    }

                    // Runs only for negative user ids, once per sheet; a
                    // ConsoleInvalidLicenseException raised here is rethrown unchanged by the
                    // catch below, and nothing has been registered yet.
                    if(userId < 0) {
                    	LicenseManager.checkAddDevice(nodeCount);
                    }                
                }
            }
            
            // If no any line is parsed, abort it
            if (!hasValidSheetData) {
                // Thrown as InvalidFormatException so the catch below deletes the uploaded file
                // and reports a format error.
                throw new InvalidFormatException("Do not find any valid sheet data for importing!");
            }

            // Save the workbook with the result column and cleared credential cells
            FileOutputStream op = new FileOutputStream(directoryName + fileName);
            // Overwrites the upload in place; ImportThreadPoolTask reopens this saved copy, so the
            // write must finish before the task is submitted.
            try {
                wb.write(op);
                // Dropping the reference lets the workbook be collected before the long-running
                // import starts.
                wb = null;
            } catch (IOException ee) {
                throw ee;
            } finally {
                try {
                    if (op != null) {
                        op.close();
                        op = null;
                    }
                } catch (IOException eee) {
                }
            }

            // add the import_info to the list
            if( identifyAndAddTasks.size() > 0 ){
                // Counts and dates are set here because getImportTaskList divides the success and
                // failure counts by this request count to compute progress.
                importTask.setRequestCount(identifyAndAddTasks.size());
                importTask.setCreate_date( new Date() );
                importTask.setFileName( fileName );
                importTask.setOriginalName( originalFileName );
                importTask.setFailCount( 0 );
                importTask.setSuccessCount( 0 );
                // Each task gets its own fresh lock object.
                importTask.setTaskLock(new ReentrantReadWriteLock() );
                importTask.setOwnerId(userId);
                import_task_list_rw_lock.writeLock().lock();
                try{
                    // Database insert, list, map and submit all happen under the write lock, and
                    // running is set before the unlock, so a reader of import_task_list never sees
                    // a task that is listed but not yet marked running.
                    DatabaseAccess.getInstance().addImportTask(importTask);
                    import_task_list.add( importTask );
                    importTaskInfos.put(importTask.getTaskId(), importTask);
                    taskThreadPoolExecutor.submit( new ImportThreadPoolTask(importTask,identifyAndAddTasks) );
                    importTask.setRunning(true);
                } finally{
                    import_task_list_rw_lock.writeLock().unlock();
                }
            }

        } catch (GeneralSecurityException e) {
            // Both a failed key check and the library's encrypted-document error are reported as a
            // wrong password.
            throw new ConsolePasswordCheckException(ConsoleResource.getMessage("password_check_err"), -1911422206);
        } catch (EncryptedDocumentException e) {
            throw new ConsolePasswordCheckException(ConsoleResource.getMessage("password_check_err"), -1911422206);
        } catch (InvalidFormatException e) {
            // Format errors close the stream and delete the stored file, so nothing of the
            // rejected upload stays on disk.
            if (dataStream != null) {
                dataStream.close();
                dataStream = null;
            }
            deleteResultFile(fileName);
            throw new ConsoleFileFormatException(ConsoleResource.getMessage("illegal_file_format"), -1911291901);
        } catch (IOException e) {
            // Plain I/O errors keep the stored file.
            throw new ConsoleIoException(ConsoleResource.getMessage("io_exception"), -1911291900);
        } catch (IllegalArgumentException e) {
            // The library's "neither an OLE2 stream, nor an OOXML stream" message without a
            // password means the file is not a workbook, so it is deleted as a format error; with
            // a password, or for any other message, the error is reported as a password failure.
            if (e.getMessage().contains("neither an OLE2 stream, nor an OOXML stream") && (password == null || password.isEmpty()) ) {
                if (dataStream != null) {
                    dataStream.close();
                    dataStream = null;
                }
                deleteResultFile(fileName);
                throw new ConsoleFileFormatException(ConsoleResource.getMessage("illegal_file_format"), -1911291901);
            } else {
                throw new ConsolePasswordCheckException(ConsoleResource.getMessage("password_check_err"), -1911422206);
            }
        } catch (ConsoleInvalidLicenseException e){
        	// Rethrown as is so callers can tell a license limit from a file problem.
        	throw e;
        } catch (Exception e) {
            // Wraps everything else, including runtime errors from row parsing.
            throw new RuntimeException(e);
        } finally {
            // Closes whichever stream is current, possibly the decrypted one that replaced the
            // file stream.
            if (dataStream != null) {
                dataStream.close();
            }
        }
    }

    /**
     * Builds a RowData from one sheet row using the column indexes found in the header row, where
     * -1 marks a missing column. Returns null when the TYPE cell is missing, blank, or not
     * readable as text, such as a formula or error cell. Ports, powers, location and rack
     * direction are cut to whole numbers, size and grid positions are kept as decimals, and other
     * fields stay text.
     */
    private static RowData parseRowData(SheetData sheetData, Row row) {
        // Get type
        Cell typeCell = row.getCell(sheetData.getTypeColumnIndex());
        if (typeCell == null || typeCell.getCellType() == CellType.BLANK) {
            //abandon the whole line
            return null;
        }

        // Only STRING, NUMERIC and BOOLEAN cells yield text, so a formula or error TYPE cell ends
        // the row here.
        String type = getCleanStringCellValue(row, sheetData.getTypeColumnIndex());
        if ( type == null ) {
            return null;
        }

        RowData rowData = new RowData();

        // Basic information
        rowData.setName(getCleanStringCellValue(row, sheetData.getNameColumnIndex()));

        // Reads the same TYPE cell a second time, giving the same value as type above.
        rowData.setType(getCleanStringCellValue(row, sheetData.getTypeColumnIndex()));

        rowData.setAddress(getCleanStringCellValue(row, sheetData.getAddressColumnIndex()));

        rowData.setUsername(getCleanStringCellValue(row, sheetData.getUsernameColumnIndex()));

        // Passwords and paths use getStringCellValue, which here returns the same trimmed text as
        // the clean variant.
        rowData.setPassword(getStringCellValue(row, sheetData.getPasswordColumnIndex()));

        rowData.setKey(getCleanStringCellValue(row, sheetData.getKeyColumnIndex()));

        rowData.setPath(getStringCellValue(row, sheetData.getPathColumnIndex()));

        // getNumericCellValue truncates, so 1500.7 in the cell is stored as "1500".
        rowData.setDeratedPower(getNumericCellValue(row, sheetData.getDeratedPowerColumnIndex()));

        rowData.setSnmpCommunityString(getCleanStringCellValue(row, sheetData.getSnmpCommunityStringColumnIndex()));

        rowData.setSnmpEncryptionPassword(getStringCellValue(row, sheetData.getSnmpEncryptionPasswordColumnIndex()));

        rowData.setSnmpAuthenticationProtocol(getStringCellValue(row, sheetData.getSnmpAuthenticationProtocolColumnIndex()));

        rowData.setSnmpEncryptionProtocol(getStringCellValue(row, sheetData.getSnmpEncryptionProtocolColumnIndex()));

        rowData.setHttpsPort(getNumericCellValue(row, sheetData.getHttpsPortColumnIndex()));

        rowData.setSshPort(getNumericCellValue(row, sheetData.getSshPortColumnIndex()));

        rowData.setOsSshPort(getNumericCellValue(row, sheetData.getOsSshPortColumnIndex()));

        rowData.setDistinguishedName(getCleanStringCellValue(row, sheetData.getDistinguishedNameColumnIndex()));

        rowData.setAuthenticateEntity(getBooleanCellValue(row, sheetData.getAuthenticateEntityColumnIndex()));

        rowData.setRack(getCleanStringCellValue(row, sheetData.getRackColumnIndex()));

        rowData.setRow(getCleanStringCellValue(row, sheetData.getRowColumnIndex()));

        rowData.setRoom(getCleanStringCellValue(row, sheetData.getRoomColumnIndex()));

        rowData.setDc(getCleanStringCellValue(row, sheetData.getDcColumnIndex()));

        // Kept as a decimal string, e.g. a cell holding 2 is stored as "2.0".
        rowData.setSize(getDoubleCellValue(row, sheetData.getSizeColumnIndex()));

        rowData.setLocation(getNumericCellValue(row, sheetData.getLocationColumnIndex()));

        rowData.setTypicalPower(getNumericCellValue(row, sheetData.getTypicalPowerColumnIndex()));

        rowData.setIdlePower(getNumericCellValue(row, sheetData.getIdlePowerColumnIndex()));

        rowData.setPeakPower(getNumericCellValue(row, sheetData.getPeakPowerColumnIndex()));

        rowData.setModel(getCleanStringCellValue(row, sheetData.getModelColumnIndex()));

        // Enclosure Information
        rowData.setEnclosure(getCleanStringCellValue(row, sheetData.getEnclosureComlumnIndex()));

        rowData.setOstype(getCleanStringCellValue(row, sheetData.getOsTypeColumnIndex()));

        rowData.setOsaddress(getCleanStringCellValue(row, sheetData.getOsAddressColumnIndex()));

        rowData.setOsusername(getCleanStringCellValue(row, sheetData.getOsUserNameColumnIndex()));

        rowData.setOspassword(getStringCellValue(row, sheetData.getOsPasswordColumnIndex()));

        rowData.setRackCapacity(getCleanStringCellValue(row, sheetData.getRackCapacityColumnIndex()));

        rowData.setRackPowerCapacity(getCleanStringCellValue(row, sheetData.getRackPowerCapacityColumnIndex()));


        rowData.setDcPowerCapacity(getCleanStringCellValue(row, sheetData.getDcPowerCapacityColumnIndex()));

        rowData.setRoomPowerCapacity(getCleanStringCellValue(row, sheetData.getRoomPowerCapacityColumnIndex()));

        rowData.setRowPowerCapacity(getCleanStringCellValue(row, sheetData.getRowPowerCapacityColumnIndex()));

        // The GRIDY column feeds the grid row and GRIDX the grid column.
        rowData.setGridRow(getDoubleCellValue(row, sheetData.getGridRowColumnIndex()));
        rowData.setGridColumn(getDoubleCellValue(row, sheetData.getGridColColumnIndex()));

        // Rack Info
        rowData.setRackDir(getNumericCellValue(row, sheetData.getRackDirColumnIndex()));

        rowData.setNamePlatePower(getNumericCellValue(row, sheetData.getNamePlatePowerColumnIndex()));

        // Report Inlet Temperature Info
        rowData.setReportIntletTemp(getStringCellValue(row, sheetData.getReportInletTemperatureIndex()));

        //Node description
        rowData.setDescription(getCleanStringCellValue(row, sheetData.getDescriptionIndex()));
        //Cabinet PDU PowerCapacity
        rowData.setCabinetPduPowerCapacity(getCleanStringCellValue(row, sheetData.getCabinetPduPowerCapacityColumnIndex()));

        //Cabinet size info
        rowData.setWidth(getCleanStringCellValue(row, sheetData.getWidthColumnIndex()));
        rowData.setHeight(getCleanStringCellValue(row, sheetData.getHeightColumnIndex()));
        //Location info
        rowData.setStartX(getCleanStringCellValue(row, sheetData.getStartXColumnIndex()));
        rowData.setStartY(getCleanStringCellValue(row, sheetData.getStartYColumnIndex()));

        //Node birthday
        rowData.setBirthday(getCleanStringCellValue(row, sheetData.getBirthdayColumnIndex()));

        // logical group
        rowData.setLogicalGroup(getCleanStringCellValue(row, sheetData.getLogicalGroupIndex()));

        rowData.setCustomConsoleURL(getCleanStringCellValue(row,sheetData.getCustomConsoleURLIndex()));

        // Custom Attr
        setCustomAttributes(row, rowData, sheetData);

        // Credential and user name cells are blanked only after every field has been read; the
        // blanking is persisted when beginImport writes the workbook, so the result file sent back
        // to users holds none of them.
        clearStringCellValue(row, sheetData.getPasswordColumnIndex());
        clearStringCellValue(row, sheetData.getSnmpCommunityStringColumnIndex());
        clearStringCellValue(row, sheetData.getSnmpEncryptionPasswordColumnIndex());
        clearStringCellValue(row, sheetData.getKeyColumnIndex());
        clearStringCellValue(row, sheetData.getUsernameColumnIndex());
        clearStringCellValue(row, sheetData.getOsPasswordColumnIndex());
        clearStringCellValue(row, sheetData.getOsUserNameColumnIndex());

        return rowData;
    }

    /**
     * Reads each custom attribute column found in the header row and stores its value under the
     * attribute id, typed by the attribute definition; empty cells and values that fail to parse
     * are left out of the map.
     */
    private static void setCustomAttributes(Row row, RowData rowData, SheetData sheetData) {
        // add the custom field info
        Hashtable<CustomAttributeDef, Integer> customFields = sheetData.getCustomFieldIndex();

        Map<Integer, Object> customAttrs = new HashMap<Integer, Object>();

        for (Map.Entry<CustomAttributeDef, Integer> field : customFields.entrySet()) {
            switch (field.getKey().getType()) {
                // Blank or whitespace-only text is skipped, so no empty strings are stored.
                case Text: {
                    String textValue = getCleanStringCellValue(row, field.getValue());
                    if (textValue != null && !textValue.trim().isEmpty()) {
                        customAttrs.put(field.getKey().getId(), textValue);
                    }
                    break;
                }
                // A dot after the first character selects double: "3.5" becomes 3.5 and "42"
                // becomes 42. A numeric cell holding 42 reads as "42" and is stored as an int.
                // ".5" has its dot at index 0, fails Integer.parseInt and is only logged.
                case Number: {
                    String textValue = getCleanStringCellValue(row, field.getValue());
                    try {
                        if (textValue != null && !textValue.trim().isEmpty()) {
                            if (textValue.indexOf(".") > 0) {
                                double dValue = Double.parseDouble(textValue);
                                customAttrs.put(field.getKey().getId(), dValue);
                            } else {
                                int intValue = Integer.parseInt(textValue);
                                customAttrs.put(field.getKey().getId(), intValue);
                            }
                        }
                    } catch (NumberFormatException e) {
                        AppLogger.warn("import double format exception:" + e.getMessage());
                    }
                    break;
                }
                // A date-formatted numeric cell or a "yyyy-MM-dd" text cell is accepted, and
                // hours, minutes and seconds are zeroed in local time; numeric cells without date
                // formatting and other cell types are ignored.
                case Date: {
                    int fieldIndex = field.getValue();
                    Cell cell = row.getCell(fieldIndex);
                    if (cell != null) {
                        //date may be presented as numeric value
                        if (cell.getCellType() == CellType.NUMERIC) {
                            if (HSSFDateUtil.isCellDateFormatted(cell)) {
                                Date dateValue = cell.getDateCellValue();
                                dateValue.setHours(0);
                                dateValue.setMinutes(0);
                                dateValue.setSeconds(0);
                                customAttrs.put(field.getKey().getId(), dateValue);
                            }
                        } else if (cell.getCellType() == CellType.STRING) {
                            String textValue = getCleanStringCellValue(row, field.getValue());
                            if (textValue != null && !textValue.trim().isEmpty()) {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                                try {
                                    Date dateValue = dateFormat.parse(textValue);
                                    dateValue.setHours(0);
                                    dateValue.setMinutes(0);
                                    dateValue.setSeconds(0);
                                    customAttrs.put(field.getKey().getId(), dateValue);
                                } catch (ParseException e) {
                                    AppLogger.warn("import date format exception:" + e.getMessage());
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
        // Always set, possibly with an empty map, so later code never sees null from this step.
        rowData.setCustomAttrs(customAttrs);
    }

    /**
     * -1 means the header is absent; a missing cell is not created, so rows without that value
     * stay as they were.
     */
    private static void clearStringCellValue(Row row, int column) {
        if (column == -1) return;

        Cell cell = row.getCell(column);
        if (cell != null) {
            cell.setCellValue("");
        }
    }

    /**
     * Returns exactly what getStringCellValue returns, which already trims string cells.
     */
    private static String getCleanStringCellValue(Row row, int conlumnIndex) {
        String dirtyValue = getStringCellValue(row, conlumnIndex);
        if (dirtyValue == null) {
            return null;
        } else {
            return dirtyValue;
        }
    }

    /**
     * Text for any column: string cells are trimmed, whole numbers lose the decimal part ("42" not
     * "42.0"), other numbers use Double.toString ("3.5"), booleans give "true" or "false". Blank,
     * formula and error cells, a missing cell, index -1 or any exception give null.
     */
    private static String getStringCellValue(Row row, int columnIndex) {
        if (columnIndex == -1) if (true) return null;
        try {
            if (row.getCell(columnIndex) == null) {
                return null;
            }
            switch (row.getCell(columnIndex).getCellType()) {
                case STRING:
                    return row.getCell(columnIndex).getStringCellValue().trim();
                case NUMERIC:
                    Double d = new Double(row.getCell(columnIndex).getNumericCellValue());
                    if (d.longValue() == d.doubleValue()) {
                        return (new Long(d.longValue())).toString();
                    } else {
                        return d.toString();
                    }
                case BOOLEAN:
                    return (new Boolean(row.getCell(columnIndex).getBooleanCellValue())).toString();
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Whole-number text: numeric cells are truncated toward zero, 12.9 gives "12" and -1.5 gives
     * "-1", and values beyond the int range clamp, so 3e9 gives "2147483647". Text cells are
     * parsed as a double first, so "80.5" gives "80". Unparsable text, blank cells and any other
     * read failure give null.
     */
    private static String getNumericCellValue(Row row, int columnIndex) {
        if (columnIndex == -1) if (true) return null;
        if (columnIndex == -1) if (true) return null;
        try {
            if (row.getCell(columnIndex) == null) {
                return null;
            }
            if (row.getCell(columnIndex).getCellType() == CellType.NUMERIC) {
                return (new Integer((new Double(row.getCell(columnIndex).getNumericCellValue())).intValue())).toString();
            } else {
                return (new Integer((new Double(row.getCell(columnIndex).getStringCellValue())).intValue())).toString();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decimal text: numeric 1 and text "1" both give "1.0"; unparsable text or a failed read gives
     * null.
     */
    private static String getDoubleCellValue(Row row, int columnIndex) {
        if (columnIndex == -1) if (true) return null;
        if (columnIndex == -1) if (true) return null;
        try {
            if (row.getCell(columnIndex) == null) {
                return null;
            }
            if (row.getCell(columnIndex).getCellType() == CellType.NUMERIC) {
                return (new Double(row.getCell(columnIndex).getNumericCellValue())).toString();
            } else {
                return (new Double(row.getCell(columnIndex).getStringCellValue())).toString();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A cell that cannot be read as a boolean makes the library throw, which gives null; otherwise
     * "true" or "false".
     */
    private static String getBooleanCellValue(Row row, int columnIndex) {
        if (columnIndex == -1) if (true) return null;
        if (columnIndex == -1) if (true) return null;
        try {
            if (row.getCell(columnIndex) == null) {
                return null;
            }
            return (new Boolean(row.getCell(columnIndex).getBooleanCellValue())).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Scans rows top to bottom for the first one holding both a NAME and a TYPE header and returns
     * its column map; a fresh SheetData per row keeps headers found in earlier rows from carrying
     * over. Returns null when no row qualifies.
     */
    private static SheetData parseSheetData(Sheet sheet) {
        for (Iterator<Row> it = sheet.iterator(); it.hasNext(); ) {
            Row row = it.next();
            SheetData sheetData = new SheetData();
            // Each header is taken once; a later column with a header already matched is skipped,
            // so the leftmost column wins, and once all headers are found the rest of the row is
            // not read.
            EnumSet<TABLE_HEADER> expectedHeaders = EnumSet.allOf(TABLE_HEADER.class);
            for (Iterator<Cell> cellIterator = row.iterator(); cellIterator.hasNext(); ) {
                if (expectedHeaders.isEmpty()) {
                    break;
                }

                Cell cell = cellIterator.next();
                // Only text cells can be headers; numeric or blank cells in the header row are
                // passed over.
                if (cell.getCellType() == CellType.STRING) {

                    TABLE_HEADER header;
                    try {
                        // "Start_X" matches START_X, while "Start X" matches nothing and is
                        // offered to setCustomFieldIndex.
                        header = TABLE_HEADER.valueOf(cell.getStringCellValue().trim().toUpperCase());
                    } catch (Exception e) {
                        setCustomFieldIndex(cell, sheetData);
                        continue;
                    }

                    if (!expectedHeaders.contains(header)) {
                        continue;
                    }

                    switch (header) {
                        case NAME:
                            sheetData.setNameColumnIndex(cell.getColumnIndex());
                            break;
                        case TYPE:
                            sheetData.setTypeColumnIndex(cell.getColumnIndex());
                            break;
                        case ADDRESS:
                            sheetData.setAddressColumnIndex(cell.getColumnIndex());
                            break;
                        case USERNAME:
                            sheetData.setUsernameColumnIndex(cell.getColumnIndex());
                            break;
                        case PASSWORD:
                            sheetData.setPasswordColumnIndex(cell.getColumnIndex());
                            break;
                        case KEY:
                            sheetData.setKeyColumnIndex(cell.getColumnIndex());
                            break;
                        case PATH:
                            sheetData.setPathColumnIndex(cell.getColumnIndex());
                            break;
                        case DERATEDPOWER:
                            sheetData.setDeratedPowerColumnIndex(cell.getColumnIndex());
                            break;
                        case SNMPCOMMUNITYSTRING:
                            sheetData.setSnmpCommunityStringColumnIndex(cell.getColumnIndex());
                            break;
                        case SNMPENCRYPTIONPASSWORD:
                            sheetData.setSnmpEncryptionPasswordColumnIndex(cell.getColumnIndex());
                            break;
                        case SNMPAUTHENTICATIONPROTOCOL:
                            sheetData.setSnmpAuthenticationProtocolColumnIndex(cell.getColumnIndex());
                            break;
                        case SNMPENCRYPTIONPROTOCOL:
                            sheetData.setSnmpEncryptionProtocolColumnIndex(cell.getColumnIndex());
                            break;
                        case HTTPSPORT:
                            sheetData.setHttpsPortColumnIndex(cell.getColumnIndex());
                            break;
                        case SSHPORT:
                            sheetData.setSshPortColumnIndex(cell.getColumnIndex());
                            break;
                        case DISTINGUISHEDNAME:
                            sheetData.setDistinguishedNameColumnIndex(cell.getColumnIndex());
                            break;
                        case AUTHENTICATEENTITY:
                            sheetData.setAuthenticateEntityColumnIndex(cell.getColumnIndex());
                            break;
                        case RACK:
                            sheetData.setRackColumnIndex(cell.getColumnIndex());
                            break;
                        case ROW:
                            sheetData.setRowColumnIndex(cell.getColumnIndex());
                            break;
                        case ROOM:
                            sheetData.setRoomColumnIndex(cell.getColumnIndex());
                            break;
                        case DC:
                            sheetData.setDcColumnIndex(cell.getColumnIndex());
                            break;
                        case SIZE:
                            sheetData.setSizeColumnIndex(cell.getColumnIndex());
                            break;
                        case LOCATION:
                            sheetData.setLocationColumnIndex(cell.getColumnIndex());
                            break;
                        case MODEL:
                            sheetData.setModelColumnIndex(cell.getColumnIndex());
                            break;
                        case TYPICALPOWER:
                            sheetData.setTypicalPowerColumnIndex(cell.getColumnIndex());
                            break;

                        case IDLEPOWER:
                            sheetData.setIdlePowerColumnIndex(cell.getColumnIndex());
                            break;

                        case PEAKPOWER:
                            sheetData.setPeakPowerColumnIndex(cell.getColumnIndex());
                            break;

                        case RESULT:
                            sheetData.setResultColumnIndex(cell.getColumnIndex());
                            break;

                        case ENCLOSURE:
                            sheetData.setEnclosureComlumnIndex(cell.getColumnIndex());
                            break;

                        case OSTYPE:
                            sheetData.setOsTypeColumnIndex(cell.getColumnIndex());
                            break;

                        case OSADDRESS:
                            sheetData.setOsAddressColumnIndex(cell.getColumnIndex());
                            break;

                        case OSUSERNAME:
                            sheetData.setOsUserNameColumnIndex(cell.getColumnIndex());
                            break;

                        case OSPASSWORD:
                            sheetData.setOsPasswordColumnIndex(cell.getColumnIndex());
                            break;

                        case RACKCAPACITY:
                            sheetData.setRackCapacityColumnIndex(cell.getColumnIndex());
                            break;

                        case RACKPOWERCAPACITY:
                            sheetData.setRackPowerCapacityColumnIndex(cell.getColumnIndex());
                            break;

                        case OSSSHPORT:
                            sheetData.setOsSshPortColumnIndex(cell.getColumnIndex());
                            break;

                        case DCPOWERCAPACITY:
                            sheetData.setDcPowerCapacityColumnIndex(cell.getColumnIndex());
                            break;

                        case ROOMPOWERCAPACITY:
                            sheetData.setRoomPowerCapacityColumnIndex(cell.getColumnIndex());
                            break;

                        case ROWPOWERCAPACITY:
                            sheetData.setRowPowerCapacityColumnIndex(cell.getColumnIndex());
                            break;

                        case GRIDY:
                            sheetData.setGridRowColumnIndex(cell.getColumnIndex());
                            break;

                        case GRIDX:
                            sheetData.setGridColColumnIndex(cell.getColumnIndex());
                            break;

                        case RACKDIRECTION:
                            sheetData.setRackDirColumnIndex(cell.getColumnIndex());
                            break;

                        case NAMEPLATEPOWER:
                            sheetData.setNamePlatePowerColumnIndex(cell.getColumnIndex());
                            break;

                        case REPORTINLETTEMP:
                            sheetData.setReportInletTemperatureIndex(cell.getColumnIndex());
                            break;
                        case PDUMACADDRESS:
                            sheetData.setPduMacAddressIndex(cell.getColumnIndex());
                            break;
                        case DESCRIPTION:
                             sheetData.setDescriptionIndex(cell.getColumnIndex());
                            break;
                        case CABINETPDUPOWERCAPACITY:
                             sheetData.setCabinetPduPowerCapacityColumnIndex(cell.getColumnIndex());
                            break;
                        case WIDTH:
                             sheetData.setWidthColumnIndex(cell.getColumnIndex());
                            break;
                        case HEIGHT:
                             sheetData.setHeightColumnIndex(cell.getColumnIndex());
                            break;
                        case START_X:
                             sheetData.setStartXColumnIndex(cell.getColumnIndex());
                            break;
                        case START_Y:
                             sheetData.setStartYColumnIndex(cell.getColumnIndex());
                            break;
                        case BIRTHDAY:
                             sheetData.setBirthdayColumnIndex(cell.getColumnIndex());
                            break;
                        case GROUP:
                            sheetData.setLogicalGroupIndex(cell.getColumnIndex());
                            break;
                        case CUSTOM_MGMTCONSOLEURL:
                             sheetData.setCustomConsoleURLIndex(cell.getColumnIndex());
                            break;
                    }
                    // Removing the header keeps a duplicate column from overriding the first and
                    // drives the NAME and TYPE test below.
                    expectedHeaders.remove(header);
                }
            }

            // If the row contains both NAME column and TYPE column, it's what we want
            if (!(expectedHeaders.contains(TABLE_HEADER.NAME) || expectedHeaders.contains(TABLE_HEADER.TYPE))) {
                // Without a RESULT header, a "result" header is added one past the last cell, e.g.
                // headers in columns 0 to 5 put it in column 6; the data rows then get their
                // result at that index.
                if (sheetData.getResultColumnIndex() == -1) {
                    Cell resultCell = row.createCell(row.getLastCellNum());
                    resultCell.setCellValue("result");
                    sheetData.setResultColumnIndex(resultCell.getColumnIndex());
                }
                // Data starts on the row directly below the header, whatever its position in the
                // sheet.
                sheetData.setFirstDataRowNumber(row.getRowNum() + 1);
                return sheetData;
            }
        }

        // A sheet whose rows never hold both headers is skipped by beginImport.
        return null;
    }

    /**
     * Matches a header to a custom attribute by name, ignoring case: with the suffix, any
     * attribute may match; without it, only built-in ones. The first match is recorded in
     * sheetData and true returned; otherwise false. Relies on customFields loaded by beginImport.
     */
    public static boolean setCustomFieldIndex(Cell cell, SheetData sheetData) {

        String headerName = cell.getStringCellValue().trim();
        if ( headerName == null){
            return false;
        }

        // User explicitly defines a custom field
        if ( headerName.endsWith(ExcelImporter.customFieldSuffix) ){
            // Only the last suffix is stripped, so "Owner**" is looked up as "Owner*".
            headerName = headerName.substring(0,headerName.lastIndexOf(ExcelImporter.customFieldSuffix));
            for (CustomAttributeDef customField : customFields) {
                if (customField.getName().equalsIgnoreCase(headerName)) {
                    sheetData.addCustomFieldIndex(customField, cell.getColumnIndex());
                    return true;
                }
            }
        }else {
            for (CustomAttributeDef customField : customFields) {
                if (customField.getName().equalsIgnoreCase(headerName) && customField.isBuildIn() ) {
                    sheetData.addCustomFieldIndex(customField, cell.getColumnIndex());
                    return true;
                }
            }
        }
        return false;
    }

    /*
    *
    * Launch this importer
    *
    */
    public synchronized void launch() throws ConsoleDbException, ConsoleSecurityException {
        // Creates both pools, then loads persisted tasks and marks every one finished, since no
        // import from a previous run is executing; beginImport submits to the task pool, so this
        // must run first.
        AppLogger.info("Launching importer...");

        threadPoolExecutor = ConsoleThreadPoolExecutor.newFixedShrinkableThreadPool(IMPORT_EXECUTION_THREAD_POOL_SIZE, THREAD_POOL_TIMEOUT);

        taskThreadPoolExecutor = ConsoleThreadPoolExecutor.newFixedShrinkableThreadPool(IMPORT_TASK_THREAD_POOL_SIZE, THREAD_POOL_TIMEOUT);

        import_task_list_rw_lock.writeLock().lock();
        try {
            // The list object itself is replaced, which is why it is done under the write lock.
            import_task_list = DatabaseAccess.getInstance().getImportTaskInfo();
            for( ImportTaskInfo task : import_task_list ){
                task.setProgress(100);
                task.setRunning(false);
            }
        } finally {
            import_task_list_rw_lock.writeLock().unlock();
        }

        AppLogger.info("Importer launched.");
    }

    /*
     *
     * Close this importer
     *
     */
    public synchronized void close() {
        // Each pool gets an orderly shutdown with up to five seconds to finish, then shutdownNow
        // interrupts what is left; both fields are set to null so a later launch can recreate
        // them.
        AppLogger.info("Closing importer...");

        // Close import execution thread pool
        if (threadPoolExecutor != null) {
            threadPoolExecutor.shutdown();
            try {
                threadPoolExecutor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
            }
            threadPoolExecutor.shutdownNow();
            threadPoolExecutor = null;
        }

        // Close task thread pool
        if (taskThreadPoolExecutor != null) {
            taskThreadPoolExecutor.shutdown();
            try {
                taskThreadPoolExecutor.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
            }
            taskThreadPoolExecutor.shutdownNow();
            taskThreadPoolExecutor = null;
        }

        // clear up the task list
        if (instance != null) {
            // Clears the in-memory list only; persisted tasks stay in the database and come back
            // at the next launch.
            instance.import_task_list_rw_lock.writeLock().lock();
            try {
                instance.import_task_list.clear();
            } finally {
                instance.import_task_list_rw_lock.writeLock().unlock();
            }
        }

        AppLogger.info("Importer closed.");
    }

    /* Write the result file saved in the server to the given output stream, then close it.
	 */
    public synchronized void getResultFile(OutputStream os,String fileName) {
        // Copies the stored file to os in 8 KB chunks. On any failure, including a name outside
        // the data directory, a fixed error text is written instead, possibly after part of the
        // file. Both streams are closed in every case and close errors are ignored.
        FileInputStream is = null;

        try {
            is = new FileInputStream(dataFilePath(fileName));
            byte[] buf = new byte[8192];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }

        } catch (Exception e) {
            try {
                // The message is plain ASCII, so the platform default encoding of getBytes does
                // not change its bytes.
                os.write(new String("Download import result data failed with exception, please check log for more information.").getBytes());
            } catch (IOException e1) {
            }
        } finally {
            try {
                os.close();
            } catch (IOException e1) {
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e1) {
            }
        }
    }

    /* if user delete the Import Task. use this service to save space
    */
    public static synchronized void deleteResultFile(String fileName) {
        // Names outside the data directory are refused by dataFilePath; that refusal and a failed
        // delete are both silently ignored.
        try {
            File file = new File(dataFilePath(fileName));
            file.delete();
        } catch (Exception e) {
        }
    }

    /**
     * Moves a successfully imported device under the enclosure named in its row. It looks at
     * enclosures under the device's physical parent and picks the first whose connector name
     * contains one of the listed substrings and whose name equals the requested one exactly, case
     * included. Returns early for id -1, an empty name or parent 0; any error is logged.
     */
    private static void processEnclosureInfo(int id, String enclosure) {
        try {
            if (id == -1 || enclosure == null || enclosure.isEmpty()) {
                return;
            }

            int enclosureId = -1;

            int parent = DcmStub.getPhysicalParent(id);
            if (parent == 0) {
                return;
            }

            int[] ret = DcmStub.enumerateEntities(parent, EntityType.ENCLOSURE);
            for (int i : ret) {
                String connector = DcmStub.getEntityProperty(i, EntityProperty.CONNECTOR_NAME);
                if (connector != null &&
                        (connector.contains("dell") ||
                                connector.contains("hp") ||
                                connector.contains("DummyEnclosure") ||
                                connector.contains("ibm") ||
                                connector.contains("snmpPlugin") ||
                                connector.contains("sshPlugin") ||
                                connector.contains("redfishPlugin") ||
                                connector.contains("lenovoFPCPlugin")) &&
                        DcmStub.getEntityProperty(i, EntityProperty.NAME).equals(enclosure)) {
                    enclosureId = i;
                    break;
                }
            }

            if (enclosureId != -1) {
                // Only a positive parent is disassociated first; the device is then associated
                // with the matched enclosure.
                if (parent > 0) {
                    DcmStub.disassociateEntity(parent, id);
                }
                DcmStub.associateEntity(enclosureId, id);
            }
        } catch (Exception e) {
            AppLogger.error(e.getMessage());
        }
    }

}
