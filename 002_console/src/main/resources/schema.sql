-- The console's tables (PostgreSQL): every "T_*" table and sequence the console's SQL uses, with
-- the columns and types that SQL reads and writes. Safe to run again: it creates only what is
-- missing. Apply: psql -h 127.0.0.1 -U dcmdba dcm_console -f 002_console/src/main/resources/schema.sql
-- Columns the code inserts without a value and later reads are serial ids or have a default.

-- users, their settings and the global settings
CREATE TABLE IF NOT EXISTS "T_User" (
    id serial PRIMARY KEY,
    name text,
    display_name text,
    password text,
    salt text,
    type integer,
    description text,
    domain text,
    account_type integer,
    sid text,
    device_num_limit integer
);
CREATE TABLE IF NOT EXISTS "T_Configuration" (
    name text,
    value text,
    modification_date timestamp
);
CREATE TABLE IF NOT EXISTS "T_User_Configuration" (
    user_id integer,
    name text,
    value text,
    modification_date timestamp
);
CREATE TABLE IF NOT EXISTS "T_User_Entity" (
    user_id integer,
    entity_id integer,
    "timestamp" timestamp
);
CREATE TABLE IF NOT EXISTS "T_License" (
    installed_license bytea,
    install_time timestamp
);

-- dashboards and portal
CREATE TABLE IF NOT EXISTS "T_Dashboard_Component" (
    id integer,
    name text,
    page text,
    type integer,
    setting boolean,
    goto_event boolean
);
CREATE TABLE IF NOT EXISTS "T_Dashboard_Configuration" (
    user_id integer,
    "order" integer,
    component_id integer
);
CREATE TABLE IF NOT EXISTS "T_Portal_Dashboard_Configuration" (
    user_id integer,
    "order" integer,
    component_id integer
);
CREATE TABLE IF NOT EXISTS "T_Portal_Room_Configuration" (
    user_id integer,
    type integer,
    room text,
    dc text
);
CREATE TABLE IF NOT EXISTS "T_Managed_Instance" (
    id serial PRIMARY KEY,
    url text,
    name text
);

-- discovery, import and firmware tasks
CREATE TABLE IF NOT EXISTS "T_Available_Device" (); -- only ever emptied (DatabaseAccess.clean)
CREATE TABLE IF NOT EXISTS "T_Discovery_Task_Info" (
    task_id serial PRIMARY KEY,
    create_date timestamp,
    protocol text,
    start_ip text,
    end_ip text,
    mask text,
    protocol_info text,
    discovered_count integer,
    elapsed integer,
    begin_date timestamp,
    note text
);
CREATE TABLE IF NOT EXISTS "T_Import_Task_Info" (
    task_id serial PRIMARY KEY,
    create_date timestamp,
    file_name text,
    original_file_name text,
    end_date timestamp,
    imported_count integer,
    failed_count integer,
    elapsed bigint,
    cancelled boolean,
    owner integer
);
CREATE TABLE IF NOT EXISTS "T_Firmware_Update_Task_Info" (
    task_id serial PRIMARY KEY,
    create_date timestamp,
    begin_date timestamp,
    end_date timestamp,
    status integer DEFAULT 0,
    task_type integer,
    update_type integer,
    file_name text,
    folder_name text,
    target_file_name text,
    setting_name text,
    setting_value text,
    setting_value_desc text,
    note text
);
CREATE TABLE IF NOT EXISTS "T_Firmware_Update_Task_Result" (
    task_id integer,
    entity_id integer,
    result integer DEFAULT 0,
    result_msg text
);

-- events, SNMP traps and alert receivers
CREATE TABLE IF NOT EXISTS "T_Event" (
    id serial PRIMARY KEY, -- sequence "T_Event_id_seq"
    description text,
    "timestamp" timestamp,
    "currentValue" integer,
    severity integer,
    "eventType" text,
    "entityId" integer,
    condition integer,
    threshold integer,
    "notificationId" integer,
    "entityName" text,
    "customEventId" integer,
    "assetTag" text,
    "hasComments" boolean DEFAULT false
);
CREATE TABLE IF NOT EXISTS "T_Predefined_Event_Settings" (
    event_type text,
    severity text,
    register boolean
);
CREATE TABLE IF NOT EXISTS "T_Snmp_Event" (
    id serial PRIMARY KEY, -- sequence "T_Snmp_Event_id_seq"
    "genericTrap" integer,
    "specificTrap" integer,
    "entityId" integer,
    "timestamp" timestamp,
    message text,
    "enterpriseId" text,
    handled integer DEFAULT 0
);
CREATE TABLE IF NOT EXISTS "T_Snmp_Binding" (
    "eventId" integer,
    data text,
    oid text
);
CREATE TABLE IF NOT EXISTS "T_Snmp_Trap_Reciever" (
    reciever_id serial PRIMARY KEY,
    destination text,
    port integer,
    community text
);
CREATE TABLE IF NOT EXISTS "T_Tenant_Snmp_Trap_Reciever" (
    reciever_id serial PRIMARY KEY,
    owner_id integer,
    destination text,
    port integer,
    community text
);
CREATE TABLE IF NOT EXISTS "T_Email_Receiver" (
    receiver_id serial PRIMARY KEY,
    smtp text,
    port integer,
    connection text,
    account text,
    password text,
    sender text,
    receiver text,
    customeventonly boolean
);
CREATE TABLE IF NOT EXISTS "T_Tenant_Email_Receiver" (
    receiver_id serial PRIMARY KEY,
    owner_id integer,
    smtp text,
    port integer,
    connection text,
    account text,
    password text,
    sender text,
    receiver text,
    customeventonly boolean
);
CREATE TABLE IF NOT EXISTS "T_Email_Group_Config" (
    id serial PRIMARY KEY,
    "ownerId" integer,
    enabled boolean,
    "groupBy" text,
    "groupWait" bigint,
    "repeatInterval" bigint
);

-- power control and emergency power reduction
CREATE TABLE IF NOT EXISTS "T_Power_Control_Task" (
    task_id serial PRIMARY KEY,
    group_id integer,
    task_name text,
    create_date timestamp,
    scheduled_date timestamp,
    task_type integer,
    option integer,
    progress integer,
    schedule_type integer,
    "hasResult" boolean,
    start_time integer,
    days integer,
    start_date timestamp,
    end_date timestamp
);
CREATE TABLE IF NOT EXISTS "T_Power_Control_Task_Info" (
    task_id integer,
    entity_id integer,
    ip_addr text,
    result integer
);
CREATE TABLE IF NOT EXISTS "T_EPR_Action" (
    entity_id integer,
    user_action integer,
    epr_action integer,
    epr_room integer
);
CREATE TABLE IF NOT EXISTS "T_EPR_Record" (
    entity_id integer,
    policy_id integer,
    start_date timestamp,
    room_id integer
);
-- power models of servers (PowerModel): power = intercept + slope x CPU utilization
CREATE TABLE IF NOT EXISTS "T_Power_Model" (
    model_id serial PRIMARY KEY,
    server_id integer,
    description text,
    slope double precision,
    intercept double precision,
    sample_count integer,
    create_date timestamp
);

-- room and rack layout
CREATE TABLE IF NOT EXISTS "T_Room_Background" (
    room_id integer,
    file_name text,
    file bytea,
    min_x double precision, min_y double precision, max_x double precision, max_y double precision,
    x1 double precision, y1 double precision, a1 double precision, b1 double precision,
    x2 double precision, y2 double precision, a2 double precision, b2 double precision,
    x3 double precision, y3 double precision, a3 double precision, b3 double precision,
    h00 double precision, h01 double precision, h02 double precision,
    h10 double precision, h11 double precision, h12 double precision,
    h20 double precision, h21 double precision, h22 double precision,
    u_size double precision,
    grid_height double precision,
    meter_size double precision
);
CREATE TABLE IF NOT EXISTS "T_Rack_Position" (
    rack_id integer,
    x double precision,
    y double precision,
    dir integer
);
CREATE TABLE IF NOT EXISTS "T_Layout_Shadow" (
    shadow_id serial PRIMARY KEY,
    room_id integer,
    name text,
    "desc" text
);
CREATE TABLE IF NOT EXISTS "T_Shadow_Grid" (
    shadow_id integer,
    grid_x double precision,
    grid_y double precision
);
CREATE TABLE IF NOT EXISTS "T_Cabinet_PDU_Mapping" (
    pdu_id integer,
    rack_id integer
);
CREATE TABLE IF NOT EXISTS "T_Layout_Snapshot" (
    snapshot_id serial PRIMARY KEY,
    room_id integer,
    "timestamp" timestamp,
    data bytea
);

-- analytics: utilisation, cooling anomalies, component faults, disks
CREATE TABLE IF NOT EXISTS "T_Low_Util_Task" (
    id serial PRIMARY KEY,
    "timestamp" timestamp
);
CREATE TABLE IF NOT EXISTS "T_Low_Util_Task_Info" (
    task_id integer,
    entity_id integer,
    idle_power integer,
    avg_util real,
    dist_util real,
    score real,
    energy_save text
);
CREATE TABLE IF NOT EXISTS "T_Pattern_Task_Info" (
    task_id integer,
    entity_id integer,
    pattern integer,
    score real
);
-- read with "select *" by column position: keep this order
CREATE TABLE IF NOT EXISTS "T_Cooling_Anomaly" (
    "entityId" integer,
    "timestamp" timestamp,
    tmax integer,
    tmin integer,
    tavg double precision,
    dtmax integer,
    dtmin integer,
    dtavg double precision
);
CREATE TABLE IF NOT EXISTS "T_Component_Fault_History" (
    "entityId" integer,
    component_name text,
    description text,
    "timestamp" timestamp
);
CREATE TABLE IF NOT EXISTS "T_Disk" (
    serial_number text,
    entity_id integer,
    device_model text,
    firmware_version text,
    user_capacity text,
    rotation_rate text,
    capacity_byte bigint,
    date timestamp,
    sector_size text
);
CREATE TABLE IF NOT EXISTS "T_Smart_Attribute" (
    serial_number text,
    name text,
    raw bigint,
    value bigint,
    threshold bigint,
    date timestamp,
    entity_id integer,
    id integer
);
-- the dashboard components the default dashboards name (UserMgmtHandler, SettingServlet); page is the op each reads
INSERT INTO "T_Dashboard_Component"(id, name, page, type, setting, goto_event)
SELECT v.* FROM (VALUES
    (1, 'Total IT equipment power', 'DataAccessServlet/getTotalITEquipmentPower', 0, false, false),
    (2, 'Max inlet temperature', 'DataAccessServlet/getMaxInletTemp', 0, false, false),
    (3, 'Space capacity', 'DataAccessServlet/getSpaceCapacity', 0, false, false),
    (4, 'Power capacity', 'DataAccessServlet/getPowerCapacity', 0, false, false),
    (5, 'Weight capacity', 'DataAccessServlet/getWeightCapacity', 0, false, false),
    (6, 'Hotspots', 'DataAccessServlet/getHotspotsv2', 0, false, false),
    (7, 'Power characteristics', 'DataAccessServlet/getPowerCharDistribution', 0, false, false),
    (8, 'Unhealthy devices', 'AnalysisServlet/getUnhealthyEntityData', 0, false, true),
    (9, 'Trending data', 'DataAccessServlet/getTrendingData', 0, false, false),
    (10, 'Data summary', 'DataAccessServlet/getDataSummary', 0, false, false),
    (16, 'Managed instances', 'SettingServlet/getInstances', 0, false, false),
    (17, 'Data centers', 'SettingServlet/getDCs', 0, false, false),
    (18, 'Room configuration', 'SettingServlet/getPortalRoomConfiguration', 0, false, false),
    (19, 'Portal configuration', 'SettingServlet/getPortalConfig', 0, false, false),
    (20, 'Events', 'EventServlet/enumerateEventData', 0, false, true),
    (21, 'Cooling anomaly', 'AnalysisServlet/getCoolingAnomalyStatus', 0, false, false),
    (22, 'Server component faults', 'AnalysisServlet/getServerComponentFaults', 0, false, true),
    (24, 'Device health statistics', 'TenantAnalysisServlet/getDeviceHealthStat', 0, false, true),
    (26, 'Hotspots', 'TenantDataAccessServlet/getHotspotsv2', 0, false, false)
) v(id, name, page, type, setting, goto_event)
WHERE NOT EXISTS (SELECT 1 FROM "T_Dashboard_Component" c WHERE c.id = v.id);
-- T_Predefined_Event_Settings: the predefined event types the console reads, each recorded (register) by default
INSERT INTO "T_Predefined_Event_Settings"(event_type, severity, register) SELECT v.* FROM (VALUES
    ('DEVICE_COMPONENT_FAULT', 'Warning', true), ('EVENT_EVALUATION_FAILURE', 'Warning', true),
    ('COOLING_ANOMALY', 'Warning', true), ('SNMP_EVENT', 'Warning', true),
    ('DEVICES_WITHOUT_PWR_MONITORING', 'Warning', true)) v(event_type, severity, register)
    WHERE NOT EXISTS (SELECT 1 FROM "T_Predefined_Event_Settings" s WHERE s.event_type = v.event_type);
-- T_Configuration: default sensor thresholds (degrees Celsius; a margin is the reading's distance below its limit, 0 or less)
INSERT INTO "T_Configuration"(name, value) SELECT v.* FROM (VALUES
    ('sensor_cpu_temp_threshold', '85'), ('sensor_mem_temp_threshold', '85'), ('sensor_ioh_temp_threshold', '90'),
    ('sensor_pch_temp_threshold', '90'), ('sensor_outlet_temp_threshold', '45'),
    ('sensor_cpu_thermal_margin_threshold', '-10'), ('sensor_mem_thermal_margin_threshold', '-10'),
    ('sensor_ioh_thermal_margin_threshold', '-10')) v(name, value)
    WHERE NOT EXISTS (SELECT 1 FROM "T_Configuration" c WHERE c.name = v.name);
-- T_Configuration: the highest healthy inlet temperature (degrees Celsius) of the hotspot views
INSERT INTO "T_Configuration"(name, value, modification_date) SELECT 'max_healthy_temp', '35', now() WHERE NOT EXISTS (SELECT 1 FROM "T_Configuration" WHERE name = 'max_healthy_temp');
