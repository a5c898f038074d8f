-- The app's database "kdt", shipped as the asset src/main/assets/kdt (see README).
-- Tables the server's answers fill start empty; province/city/area hold GB/T 2260 codes.
PRAGMA page_size = 512;
PRAGMA user_version = 1;

CREATE TABLE user_info (key TEXT PRIMARY KEY, value TEXT);

CREATE TABLE courier (couriercode TEXT, couriername TEXT, companyname TEXT, telephone TEXT, img TEXT, sendarea TEXT, distance TEXT, sitecode TEXT, sitename TEXT, type TEXT, att TEXT, orderflag TEXT);
CREATE TABLE fav_courier (couriercode TEXT, couriername TEXT, companyname TEXT, telephone TEXT, img TEXT, sendarea TEXT, distance TEXT, sitecode TEXT, sitename TEXT, type TEXT, att TEXT, orderflag TEXT);
CREATE TABLE sea_courier (couriercode TEXT, couriername TEXT, companyname TEXT, telephone TEXT, img TEXT, sendarea TEXT, distance TEXT, sitecode TEXT, sitename TEXT, type TEXT, att TEXT, orderflag TEXT);

CREATE TABLE address (code TEXT PRIMARY KEY, name TEXT, tel TEXT, provincecode TEXT, citycode TEXT, cityareacode TEXT, address TEXT, type TEXT);
CREATE TABLE message (id TEXT PRIMARY KEY, time TEXT, content TEXT);
CREATE TABLE company (code TEXT PRIMARY KEY, name TEXT, img TEXT, tel TEXT, orderindex INTEGER);
CREATE TABLE sitecompany (code TEXT PRIMARY KEY, name TEXT, img TEXT, tel TEXT, orderindex INTEGER);
CREATE TABLE orderlist (code TEXT PRIMARY KEY, time TEXT, date TEXT, saddress TEXT, aname TEXT, status TEXT, cancel TEXT, couriername TEXT, companyname TEXT, barcode TEXT);
CREATE TABLE query_express_history (cid TEXT, cname TEXT, kid TEXT, time TEXT);

CREATE TABLE province (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE city (id INTEGER PRIMARY KEY, name TEXT);
CREATE TABLE area (id INTEGER PRIMARY KEY, name TEXT);

INSERT INTO province VALUES (110000, '北京市'), (310000, '上海市'), (330000, '浙江省'), (440000, '广东省');
INSERT INTO city VALUES (110100, '北京市'), (310100, '上海市'), (330100, '杭州市'), (330200, '宁波市'), (440100, '广州市'), (440300, '深圳市');
INSERT INTO area VALUES
 (110101, '东城区'), (110102, '西城区'), (110105, '朝阳区'), (110108, '海淀区'),
 (310101, '黄浦区'), (310104, '徐汇区'), (310115, '浦东新区'),
 (330102, '上城区'), (330106, '西湖区'), (330203, '海曙区'), (330212, '鄞州区'),
 (440103, '荔湾区'), (440104, '越秀区'), (440106, '天河区'),
 (440303, '罗湖区'), (440304, '福田区'), (440305, '南山区');
