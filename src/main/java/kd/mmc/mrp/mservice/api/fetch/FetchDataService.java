/*
 * Service contract returning Object-array rows grouped under String keys, for a model id and
 * column names.
 */
package kd.mmc.mrp.mservice.api.fetch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public interface FetchDataService {

	HashMap<String, ArrayList<Object[]>> fetchDatas(String modelId, Set<String> metaCols);
}
