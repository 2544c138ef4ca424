// Stand-in for the platform's QueryServiceHelper: rows of the selected fields from the in-memory store.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.algo.DataSet;
import kd.bos.db.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
            String orderBy) {
        return new DataSet(DataStore.select(entity, Arrays.asList(selectFields.split(",")), filters));
    }
}
