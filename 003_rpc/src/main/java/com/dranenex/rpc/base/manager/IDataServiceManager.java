package com.dranenex.rpc.base.manager;

import com.dranenex.myqdp.server.utils.exception.CustomException;
import com.dranenex.rpc.call.table.entity.Datasource;
import com.dranenex.rpc.call.table.entity.FieldMeta;
import com.dranenex.rpc.call.table.entity.TableMeta;

import java.util.List;

public interface IDataServiceManager {
    String addTableMeta(TableMeta tableMeta,List<FieldMeta> fieldList) throws CustomException;
    String addDatasource(Datasource datasource) throws CustomException;
    boolean existsDataSource(String tableName);
    void deleteTableMeta(String tableCode) throws CustomException;
    void deleteDatasource(String serviceCode) throws CustomException;
    void updateDataSource(List<Datasource> sourceList) throws CustomException;
}
