/*
 * Declares registration and removal of datasources and table metadata. Table metadata is added
 * together with its field list, and both adders return a String.
 */
package com.dranenex.rpc.base.manager;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.table.entity.Datasource;
import com.dranenex.rpc.call.table.entity.FieldMeta;
import com.dranenex.rpc.call.table.entity.TableMeta;

import java.util.List;

public interface IDataServiceManager {
    String addTableMeta(TableMeta tableMeta,List<FieldMeta> fieldList) throws CustomException;
    String addDatasource(Datasource datasource) throws CustomException;
    /**
     * The only member here that declares no CustomException.
     */
    boolean existsDataSource(String dataSourceId);
    void deleteTableMeta(String tableMetaId) throws CustomException;
    void deleteDatasource(String id) throws CustomException;
    void updateDataSource(List<Datasource> sourceList) throws CustomException;
}
