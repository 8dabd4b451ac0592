/*
 * Looks up a calculation log's data version id, asks a remote business service for the newest
 * snapshot table name of that version, and turns a DataSet into a collection of dynamic objects.
 * To convert the DataSet, the class finds a DynamicObjectParser constructor by reflection on first
 * use. It prefers the form with an ORMHint parameter and falls back to the four-argument form. The
 * choice is cached in static fields shared by all callers, and the lookup is guarded by the class
 * lock. Lookup, construction and parse failures are all rethrown as KDBizException.
 */
package kd.mmc.mrp.integrate.utils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.crud.read.DynamicObjectParser;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class SnapshotDataIntegrateUtils {

    private static Constructor<DynamicObjectParser> parserCreator;


    /**
     * 根据运算日志编号查找其数据版本id
     */
    public static Long getVersionIdByRunLogNumber(String runLogNum) {

        // Only the id and the dataversion reference are loaded, matched on the log's number.
        DynamicObject runlog = BusinessDataServiceHelper.loadSingleFromCache("mrp_caculate_log",
                "id, dataversion", new QFilter[] { new QFilter("number", "=", runLogNum) });

        DynamicObject dataVersion = runlog.getDynamicObject("dataversion");
        // A log with no data version yields null rather than an id.
        return dataVersion == null ? null : dataVersion.getLong("id");
    }

    public static String queryLatestSnapTableName(Long versionId, String dbRouteKey,
                                                  String tableName) {

        Map<String, Object> result;
        // With no version id the remote call is skipped, and the empty map makes the method return
        // null.
        if (versionId != null) {
            result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan",
                    "IMMCDataSyncService", "queryLatestSnapTableName",
                    new Object[] { versionId, dbRouteKey, tableName });
        } else {
            result = new HashMap<>();
        }
        // Only a Boolean TRUE under "ok" counts as success; String.valueOf turns a missing
        // tableName into the text "null".
        if (Boolean.TRUE.equals(result.get("ok"))) {
            return String.valueOf(result.get("tableName"));
        }
        return null;
    }

    /**
     * Identity pass-through: the DataSet is returned as is and handed to the parser.
     */
    public static DataSet wrap(DataSet cds) {

        return cds;
    }

    /**
     * Tells which constructor form parserCreator holds; it becomes false only when the ORMHint
     * form is absent, and it is read outside the lock.
     */
    private static Boolean isWithHintParam = Boolean.TRUE;

    public static DynamicObjectCollection wrap(DataSet cds, String etStr, Map<String, IDataEntityType> entityTypeCache,
                                               int top) {

        Throwable error = null;

        // The lock makes concurrent first calls perform the lookup once; later calls find
        // parserCreator set and only pass the error check.
        synchronized (SnapshotDataIntegrateUtils.class) {
            if (parserCreator == null) {
                try {
                    parserCreator = DynamicObjectParser.class.getConstructor(DataSet.class, String.class, Map.class,
                            ORMOptimization.class, ORMHint.class);
                } catch (Throwable e) {
                    // older platform versions have no ORMHint parameter
                    if (e instanceof NoSuchMethodException) {
                        try {
                            parserCreator = DynamicObjectParser.class.getConstructor(DataSet.class, String.class,
                                    Map.class, ORMOptimization.class);
                            // From here on, parsers are built without a hint argument.
                            isWithHintParam = false;
                        } catch (Throwable sub) {
                            error = sub;
                        }
                    } else {
                        error = e;
                    }
                }
            }

            // error is set only by this call's own lookup; after a failed lookup parserCreator
            // stays null, so the next call tries again.
            if (error != null) {
                throw new KDBizException(error, new ErrorCode("FAILED_TO_INIT_CONSTRUCTOR",
                        "failed to init constructor of DynamicObjectParser.class"));
            }
        }

        try {
            DynamicObjectParser parser;
            // The argument count must match the cached constructor, hence the two branches; each
            // call gets a fresh default ORMHint and ORMOptimization.
            if (isWithHintParam) {
                ORMHint hint = new ORMHint();
                parser = parserCreator.newInstance(wrap(cds), etStr, entityTypeCache,
                        new ORMOptimization(), hint);
            } else {
                parser = parserCreator.newInstance(wrap(cds), etStr, entityTypeCache,
                        new ORMOptimization());
            }
            // top is handed to parse unchanged; exceptions thrown inside the constructor or parse
            // land in the catch below and surface as FAILED_TO_INIT_PARSER.
            return parser.parse(top);
        } catch (Throwable e) {
            throw new KDBizException(e,
                    new ErrorCode("FAILED_TO_INIT_PARSER", "failed to create parser"));
        }
    }
}
