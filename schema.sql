-- dranenex rpc 数据库结构（MariaDB / MySQL），库名与账号见 persistence.xml：dranenex_rpc，rpc/rpc
-- 基本类型字段（实体中为 int/long）均为 NOT NULL 并带实体中的默认值，原生SQL只插入部分字段时也能被实体读取

-- 数据源：DBManager 按 id（connectId）打开启用的数据源
DROP TABLE IF EXISTS t_myqdp_datasource;
CREATE TABLE t_myqdp_datasource (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  driver_class VARCHAR(200),
  jdbc_url VARCHAR(500),
  user_name VARCHAR(100),
  password VARCHAR(200),
  db_type VARCHAR(20),
  status VARCHAR(20) DEFAULT '启用'
) DEFAULT CHARSET=utf8mb4;

-- 授权用户（User），user_key = enc(开发者账号)
DROP TABLE IF EXISTS t_user;
CREATE TABLE t_user (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  user_key VARCHAR(200),
  person_id VARCHAR(100),
  user_name VARCHAR(100),
  password VARCHAR(200),
  name VARCHAR(100),
  status VARCHAR(20),
  auth INT NOT NULL DEFAULT 0,
  limit_ INT NOT NULL DEFAULT 0,
  max_count BIGINT NOT NULL DEFAULT 0,
  last_logout VARCHAR(20)
) DEFAULT CHARSET=utf8mb4;

-- 节点参数（Param），local：0以数据库为准，1配置文件可覆盖，2限流参数
DROP TABLE IF EXISTS t_param;
CREATE TABLE t_param (
  code VARCHAR(100) NOT NULL PRIMARY KEY,
  value VARCHAR(500),
  local INT NOT NULL DEFAULT 1,
  type VARCHAR(20),
  inner_type VARCHAR(20)
) DEFAULT CHARSET=utf8mb4;

-- 用户方法授权（UserMethod）
DROP TABLE IF EXISTS user_method;
CREATE TABLE user_method (
  user_id VARCHAR(100) NOT NULL,
  service VARCHAR(200) NOT NULL,
  method VARCHAR(200) NOT NULL,
  status VARCHAR(20) DEFAULT '启用',
  start_date VARCHAR(20),
  end_date VARCHAR(20),
  max_count BIGINT NOT NULL DEFAULT -99,
  call_count INT NOT NULL DEFAULT 0,
  total_count BIGINT NOT NULL DEFAULT 0,
  call_count_time DATETIME,
  limit_ INT NOT NULL DEFAULT 0,
  PRIMARY KEY (user_id, service, method)
) DEFAULT CHARSET=utf8mb4;

-- 用户表服务授权（UserTable），type 为4位权限标示：下标0插入、2更新、3查询，'0'为禁用
DROP TABLE IF EXISTS user_table;
CREATE TABLE user_table (
  user_id VARCHAR(100) NOT NULL,
  service_code VARCHAR(100) NOT NULL,
  status VARCHAR(20) DEFAULT '启用',
  start_date VARCHAR(20),
  end_date VARCHAR(20),
  max_count BIGINT NOT NULL DEFAULT -99,
  call_count INT NOT NULL DEFAULT 0,
  total_count BIGINT NOT NULL DEFAULT 0,
  call_count_time DATETIME,
  limit_ INT NOT NULL DEFAULT 0,
  type VARCHAR(4),
  PRIMARY KEY (user_id, service_code)
) DEFAULT CHARSET=utf8mb4;

-- 用户URL授权（UserUrl）
DROP TABLE IF EXISTS user_url;
CREATE TABLE user_url (
  user_id VARCHAR(100) NOT NULL,
  service_code VARCHAR(100) NOT NULL,
  status VARCHAR(20) DEFAULT '启用',
  start_date VARCHAR(20),
  end_date VARCHAR(20),
  max_count BIGINT NOT NULL DEFAULT -99,
  call_count INT NOT NULL DEFAULT 0,
  total_count BIGINT NOT NULL DEFAULT 0,
  call_count_time DATETIME,
  limit_ INT NOT NULL DEFAULT 0,
  url VARCHAR(500),
  PRIMARY KEY (user_id, service_code)
) DEFAULT CHARSET=utf8mb4;

-- 集群中的服务（Service）与方法（ServiceMethod），auth = -99 为不需要验证
DROP TABLE IF EXISTS t_service;
CREATE TABLE t_service (
  name VARCHAR(200) NOT NULL PRIMARY KEY,
  clazz VARCHAR(500),
  delete_flag INT NOT NULL DEFAULT 1,
  auth INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_method;
CREATE TABLE t_method (
  id VARCHAR(400) NOT NULL PRIMARY KEY,
  service_name VARCHAR(200),
  name VARCHAR(200),
  return_clazz VARCHAR(500),
  delete_flag INT NOT NULL DEFAULT 1,
  auth INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- 表服务（TableMeta）与其字段（FieldMeta）
DROP TABLE IF EXISTS t_table_meta;
CREATE TABLE t_table_meta (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  code VARCHAR(100),
  table_name VARCHAR(200),
  connect_id VARCHAR(64),
  table_group VARCHAR(100)
) DEFAULT CHARSET=utf8mb4;

DROP TABLE IF EXISTS t_field_meta;
CREATE TABLE t_field_meta (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  table_service_meta_id VARCHAR(64),
  en_name VARCHAR(100),
  name VARCHAR(200),
  type VARCHAR(50),
  default_value VARCHAR(500),
  sort INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- 监控：节点（MonitorNode），id = host:集群端口
DROP TABLE IF EXISTS t_monitor_node;
CREATE TABLE t_monitor_node (
  id VARCHAR(100) NOT NULL PRIMARY KEY,
  name VARCHAR(200),
  host VARCHAR(100),
  call_port INT NOT NULL DEFAULT 0,
  port INT NOT NULL DEFAULT 0,
  status VARCHAR(20) DEFAULT '启用',
  os VARCHAR(200),
  os_memory VARCHAR(50),
  vm_memory VARCHAR(50),
  start_time VARCHAR(20),
  end_time VARCHAR(20),
  call_max_count BIGINT NOT NULL DEFAULT -1,
  call_count BIGINT NOT NULL DEFAULT 0,
  call_wait_count BIGINT NOT NULL DEFAULT 0,
  call_time_out_count INT NOT NULL DEFAULT 0,
  call_error_count INT NOT NULL DEFAULT 0,
  call_min_time INT NOT NULL DEFAULT -1,
  call_max_time INT NOT NULL DEFAULT -1,
  call_first_time VARCHAR(20),
  call_last_time VARCHAR(20) DEFAULT '-1',
  cpu_id VARCHAR(200),
  mac VARCHAR(200),
  mother_board VARCHAR(200),
  monitor INT NOT NULL DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- 监控：节点上的服务（MonitorService），id = host:集群端口:服务名
DROP TABLE IF EXISTS t_monitor_service;
CREATE TABLE t_monitor_service (
  id VARCHAR(300) NOT NULL PRIMARY KEY,
  host VARCHAR(100),
  call_port INT NOT NULL DEFAULT 0,
  name VARCHAR(200),
  clazz VARCHAR(500),
  app VARCHAR(200),
  status VARCHAR(20) DEFAULT '启用',
  description VARCHAR(500),
  delete_flag INT NOT NULL DEFAULT 1,
  call_max_count BIGINT NOT NULL DEFAULT -1,
  node_id VARCHAR(100)
) DEFAULT CHARSET=utf8mb4;

-- 监控：服务的方法（MonitorMethod），id = 服务id:方法名
DROP TABLE IF EXISTS t_monitor_method;
CREATE TABLE t_monitor_method (
  id VARCHAR(500) NOT NULL PRIMARY KEY,
  service_id VARCHAR(300),
  name VARCHAR(200),
  status VARCHAR(20) DEFAULT '启用',
  description VARCHAR(500),
  delete_flag INT NOT NULL DEFAULT 1,
  call_max_count BIGINT NOT NULL DEFAULT -1,
  call_count BIGINT NOT NULL DEFAULT 0,
  call_wait_count BIGINT NOT NULL DEFAULT 0,
  call_time_out_count BIGINT NOT NULL DEFAULT 0,
  call_error_count INT NOT NULL DEFAULT 0,
  call_min_time INT NOT NULL DEFAULT -1,
  call_max_time INT NOT NULL DEFAULT -1,
  call_ave_time INT NOT NULL DEFAULT -1,
  call_first_time VARCHAR(20) DEFAULT '-1',
  call_last_time VARCHAR(20) DEFAULT '-1',
  return_clazz VARCHAR(500)
) DEFAULT CHARSET=utf8mb4;

-- 监控：表服务（MonitorTable），MonitorManager 只插入前4个字段
DROP TABLE IF EXISTS t_monitor_table;
CREATE TABLE t_monitor_table (
  id VARCHAR(500) NOT NULL PRIMARY KEY,
  service_id VARCHAR(300),
  method_name VARCHAR(200),
  table_service_code VARCHAR(100),
  min_sync_call_count INT NOT NULL DEFAULT 100,
  call_max_count BIGINT NOT NULL DEFAULT -1,
  call_count BIGINT NOT NULL DEFAULT 0,
  call_wait_count BIGINT NOT NULL DEFAULT 0,
  call_time_out_count BIGINT NOT NULL DEFAULT 0,
  call_error_count BIGINT NOT NULL DEFAULT 0,
  call_min_time INT NOT NULL DEFAULT -1,
  call_max_time INT NOT NULL DEFAULT -1,
  call_ave_time INT NOT NULL DEFAULT -1,
  call_first_time VARCHAR(20) DEFAULT '-1',
  call_last_time VARCHAR(20) DEFAULT '-1'
) DEFAULT CHARSET=utf8mb4;

-- 监控：集群加入日志（MonitorClusterLog），ClusterLogManager 按顺序插入12个值和 SYSDATE()
DROP TABLE IF EXISTS t_monitor_cluster_log;
CREATE TABLE t_monitor_cluster_log (
  request_id VARCHAR(200),
  type VARCHAR(50),
  sender_addr VARCHAR(100),
  sender_mac VARCHAR(200),
  sender_cpu VARCHAR(200),
  receiver_addr VARCHAR(100),
  receiver_mac VARCHAR(200),
  receiver_cpu VARCHAR(200),
  errors TEXT,
  total_time BIGINT,
  end_ INT,
  remark VARCHAR(500),
  create_time DATETIME
) DEFAULT CHARSET=utf8mb4;

-- 监控：调用日志（CallLogManager）
DROP TABLE IF EXISTS t_monitor_call_log;
CREATE TABLE t_monitor_call_log (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  request_id VARCHAR(200), service_name VARCHAR(200), method_name VARCHAR(200),
  sender VARCHAR(100), receiver VARCHAR(100), receiver_cpu VARCHAR(200), receiver_mac VARCHAR(200),
  start_time DATETIME(3), end_time DATETIME(3), use_time BIGINT,
  status VARCHAR(20), error TEXT, result TEXT
) DEFAULT CHARSET=utf8mb4;

-- 管理员：RPCParam.MANAGER_KEY 以此用户通过验证（auth = -99），
-- id/person_id、user_key 与 new User(personId, userName, ...) 一致：user_key = RpcEncryptionUtils.enc(user_name)
INSERT INTO t_user (id, user_key, person_id, user_name, password, name, status, auth, limit_, max_count)
VALUES ('manager', SHA2('MANAGER_KEY_PLACEHOLDER', 256), 'manager', 'MANAGER_KEY_PLACEHOLDER', '', '管理员', '启用', -99, -99, -99);
