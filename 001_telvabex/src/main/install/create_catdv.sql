-- Creates the catdv database at schema 4.54 with the rows it needs.
-- Written for MySQL/MariaDB; the control panel converts it for the other servers
-- (DbManager.convertScript), so keep to its layout: "CREATE TABLE name" alone on a line,
-- "(" alone, one column or key per line as "name TYPE [UNSIGNED] [NOT NULL] [DEFAULT v]",
-- single spaces, ")" and the table options on the last line, one-line INSERTs.
-- Tables read with SELECT * or written with INSERT ... VALUES keep their column order.
-- Field values are indexed by prefix, KEY (fieldDefID,value(20)); servers without prefix
-- indexes get a valueIdx column after value instead.
-- Ids come from maxId (no auto-increment). Dates are milliseconds since 1970 in BIGINTs.

USE catdv;

CREATE TABLE version
(
type VARCHAR(32) NOT NULL,
version VARCHAR(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE maxId
(
maxId INT NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE cacheSet
(
id INT NOT NULL,
version INT,
PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Users, groups, roles and permissions

CREATE TABLE c_user
(
id INT NOT NULL,
name VARCHAR(255) NOT NULL,
notes TEXT,
password INT,
roleID INT,
realname VARCHAR(255),
email VARCHAR(255),
inactive TINYINT(1),
PRIMARY KEY (id),
UNIQUE (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE c_userField
(
userID INT NOT NULL,
fieldDefID INT NOT NULL,
arrayIndex INT,
value MEDIUMTEXT,
KEY (userID),
KEY (fieldDefID,value(20))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE c_group
(
id INT NOT NULL,
name VARCHAR(255) NOT NULL,
notes TEXT,
defaultPerms INT,
acl MEDIUMTEXT,
PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE c_role
(
id INT NOT NULL,
name VARCHAR(255) NOT NULL,
notes TEXT,
settings MEDIUMTEXT,
PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE c_permission
(
userID INT NOT NULL,
groupID INT NOT NULL,
perms INT NOT NULL,
PRIMARY KEY (userID,groupID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE c_roleperm
(
roleID INT NOT NULL,
groupID INT NOT NULL,
perms INT NOT NULL,
PRIMARY KEY (roleID,groupID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Catalogs and their contents

CREATE TABLE catalog
(
id INT NOT NULL,
seq INT NOT NULL,
userID INT,
groupID INT,
name VARCHAR(255),
whoCreated VARCHAR(255),
whoSaved VARCHAR(255),
owner VARCHAR(255),
comment MEDIUMTEXT,
whenCreated BIGINT,
whenExtended BIGINT,
whenSaved BIGINT,
whenPublished BIGINT,
readOnly TINYINT(1),
readProtected TINYINT(1),
password INT,
version VARCHAR(255),
PRIMARY KEY (id),
KEY (groupID),
KEY (userID),
KEY (name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE catalogField
(
catalogID INT NOT NULL,
fieldDefID INT NOT NULL,
arrayIndex INT,
value MEDIUMTEXT,
KEY (catalogID),
KEY (fieldDefID,value(20))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE importSource
(
id INT NOT NULL,
file TEXT,
mtime BIGINT,
size BIGINT,
imported BIGINT,
PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE importSourceField
(
importSourceID INT NOT NULL,
fieldDefID INT NOT NULL,
arrayIndex INT,
value MEDIUMTEXT,
KEY (importSourceID),
KEY (fieldDefID,value(20))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sourceMedia
(
id INT NOT NULL,
seq INT NOT NULL,
fileDir VARCHAR(255),
fileName VARCHAR(255),
mtime BIGINT,
fileSize BIGINT,
tape VARCHAR(255),
tcFmt SMALLINT,
startTime INT,
endTime INT,
video VARCHAR(255),
audio VARCHAR(255),
tracks VARCHAR(255),
importer VARCHAR(255),
still TINYINT(1),
dataRate INT,
omfRef VARCHAR(255),
movieStart INT,
movieDuration INT,
movieFrames INT,
startFrame INT,
qttc INT,
aspectRatio FLOAT,
archiveStatus VARCHAR(255),
PRIMARY KEY (id),
KEY (fileDir,fileName),
KEY (tape)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sourceMediaField
(
sourceMediaID INT NOT NULL,
fieldDefID INT NOT NULL,
arrayIndex INT,
value MEDIUMTEXT,
KEY (sourceMediaID),
KEY (fieldDefID,value(20))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE thumbnail
(
id INT NOT NULL,
sourceMediaID INT,
mediaFrame INT,
orientation SMALLINT,
image LONGBLOB,
recDate BIGINT,
tcFrame INT,
tcFmt SMALLINT,
dvInfo VARCHAR(255),
PRIMARY KEY (id),
KEY (sourceMediaID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE clipTypes
(
type SMALLINT NOT NULL,
name VARCHAR(255) NOT NULL,
PRIMARY KEY (type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE clip
(
id INT NOT NULL,
seq INT NOT NULL,
catalogID INT NOT NULL,
userID INT,
pos INT,
clipref VARCHAR(255),
name VARCHAR(255),
tape VARCHAR(255),
tapeInfo VARCHAR(255),
bin VARCHAR(255),
inFrame INT,
outFrame INT,
in2Frame INT,
out2Frame INT,
fps FLOAT,
importSourceID INT,
type SMALLINT,
seqNum VARCHAR(255),
transition VARCHAR(255),
modifyDate BIGINT,
notes TEXT,
recDate BIGINT,
error VARCHAR(255),
dvInfo VARCHAR(255),
dvRecdate BIGINT,
dvtc INT,
sourceMediaID INT,
posterID INT,
mark TINYINT(1),
hidden TINYINT(1),
orientation SMALLINT,
good CHAR(1),
clockAdjust VARCHAR(255),
gmtDate BIGINT,
format VARCHAR(255),
status VARCHAR(255),
history MEDIUMTEXT,
bigNotes MEDIUMTEXT,
eventID INT,
rating SMALLINT,
protection INT,
createdDate BIGINT,
accessedDate BIGINT,
PRIMARY KEY (id),
KEY (catalogID),
KEY (sourceMediaID),
KEY (importSourceID),
KEY (posterID),
KEY (eventID),
KEY (modifyDate),
KEY (tape),
KEY (tapeInfo)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE clipField
(
clipID INT NOT NULL,
fieldDefID INT NOT NULL,
arrayIndex INT,
value MEDIUMTEXT,
KEY (clipID),
KEY (fieldDefID,value(20))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE clipUsage
(
seqID INT NOT NULL,
catalogID INT,
name VARCHAR(255),
srcTape VARCHAR(255),
destInFrame INT,
destOutFrame INT,
srcClipID INT,
srcInFrame INT,
srcOutFrame INT,
srcTcFmt SMALLINT,
srcMediaID INT,
track INT,
KEY (seqID),
KEY (srcClipID),
KEY (srcMediaID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE metaclip
(
metaclipID INT NOT NULL,
subclipID INT NOT NULL,
sequence SMALLINT,
catalogID INT,
KEY (metaclipID),
KEY (subclipID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE event
(
id INT NOT NULL,
seq INT NOT NULL,
groupID INT,
userID INT,
catalogID INT,
startTime BIGINT,
endTime BIGINT,
name VARCHAR(255),
notes TEXT,
metadata MEDIUMTEXT,
history MEDIUMTEXT,
PRIMARY KEY (id),
KEY (catalogID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE tapeInfo
(
id INT NOT NULL,
seq INT NOT NULL,
tapeName VARCHAR(255),
groupID INT,
description TEXT,
notes TEXT,
location VARCHAR(255),
format VARCHAR(255),
history MEDIUMTEXT,
reelNumber VARCHAR(255),
videographer VARCHAR(255),
project VARCHAR(255),
status VARCHAR(255),
subject VARCHAR(255),
media VARCHAR(255),
whenCreated BIGINT,
whenLogged BIGINT,
whenModified BIGINT,
PRIMARY KEY (id),
KEY (tapeName)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Clips in clip lists, and the word index of clip text

CREATE TABLE clipListMember
(
clipListID INT NOT NULL,
clipID INT NOT NULL,
pos INT,
KEY (clipListID),
KEY (clipID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE indexedClip
(
indexedTextID INT NOT NULL,
indexedAttribute SMALLINT,
clipID INT NOT NULL,
KEY (indexedTextID),
KEY (clipID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Saved queries, settings and the audit log

CREATE TABLE smartFolder
(
id INT NOT NULL,
seq INT NOT NULL,
name VARCHAR(255),
notes TEXT,
userID INT,
groupID INT,
modified BIGINT,
query MEDIUMTEXT,
PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE settings
(
id INT NOT NULL,
seq INT NOT NULL,
type SMALLINT,
name VARCHAR(255),
value LONGBLOB,
userID INT,
groupID INT,
modified BIGINT,
visibility TEXT,
PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE auditLog
(
time BIGINT,
userID INT,
logUser VARCHAR(255),
host VARCHAR(255),
action VARCHAR(255),
details MEDIUMTEXT,
type SMALLINT,
numClips INT,
objectType INT,
objectID INT,
data MEDIUMTEXT,
KEY (time),
KEY (objectType,objectID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Only copied by data migration between servers
CREATE TABLE fieldType
(
id INT NOT NULL,
name VARCHAR(255),
PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tables mapped by reflection: their columns follow the declared field order of the S classes

CREATE TABLE objectClass
(
id INT NOT NULL,
identifier VARCHAR(255),
name VARCHAR(255),
isBuiltIn TINYINT(1),
PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE fieldGroup
(
id INT NOT NULL,
name VARCHAR(255),
description TEXT,
objectClassID INT,
identifierPrefix VARCHAR(255),
originType INT,
originInfo TEXT,
visibility TEXT,
PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE fieldDefinition
(
id INT NOT NULL,
memberOfClassID INT,
fieldGroupID INT,
identifier VARCHAR(255),
name VARCHAR(255),
origin VARCHAR(255),
pos INT,
userFieldIndex INT,
isMultivalue TINYINT(1),
fieldType INT,
valueClassID INT,
isList TINYINT(1),
isEditable TINYINT(1),
isSearchable TINYINT(1),
isMandatory TINYINT(1),
description TEXT,
data MEDIUMTEXT,
PRIMARY KEY (id),
KEY (memberOfClassID),
KEY (identifier)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE picklist
(
id INT NOT NULL,
fieldDefID INT,
attributeID VARCHAR(255),
isExtensible TINYINT(1),
isKeptSorted TINYINT(1),
isLocked TINYINT(1),
savesValues TINYINT(1),
linkedField VARCHAR(255),
packedValues MEDIUMTEXT,
PRIMARY KEY (id),
KEY (fieldDefID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE customObject
(
id INT NOT NULL,
objectClassID INT,
name VARCHAR(255),
createdDate BIGINT,
lastModifiedDate BIGINT,
PRIMARY KEY (id),
KEY (objectClassID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE customObjectField
(
customObjectID INT NOT NULL,
fieldDefID INT NOT NULL,
arrayIndex INT,
value MEDIUMTEXT,
KEY (customObjectID),
KEY (fieldDefID,value(20))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE marker
(
id INT NOT NULL,
clipID INT NOT NULL,
inFrame INT,
outFrame INT,
name VARCHAR(255),
category VARCHAR(255),
description TEXT,
PRIMARY KEY (id),
KEY (clipID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE markerField
(
clipID INT NOT NULL,
markerID INT NOT NULL,
fieldDefID INT NOT NULL,
arrayIndex INT,
value MEDIUMTEXT,
KEY (clipID),
KEY (markerID),
KEY (fieldDefID,value(20))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE indexedText
(
id INT NOT NULL,
text VARCHAR(64),
phonetic1 VARCHAR(64),
phonetic2 VARCHAR(64),
PRIMARY KEY (id),
KEY (text)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE clipList
(
id INT NOT NULL,
seq INT NOT NULL,
name VARCHAR(255),
notes TEXT,
userID INT,
groupID INT,
catalogID INT,
PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE clipListField
(
clipListID INT NOT NULL,
fieldDefID INT NOT NULL,
arrayIndex INT,
value MEDIUMTEXT,
KEY (clipListID),
KEY (fieldDefID,value(20))
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE viewSet
(
id INT NOT NULL,
name VARCHAR(255),
description TEXT,
objectClassID INT,
viewSetType INT,
viewSetOrder INT,
visibility TEXT,
PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE viewDefinition
(
id INT NOT NULL,
viewSetID INT,
objectClassID INT,
viewDefType INT,
viewType INT,
name VARCHAR(255),
description TEXT,
viewDefOrder INT,
options MEDIUMTEXT,
isPredefined TINYINT(1),
visibility TEXT,
PRIMARY KEY (id),
KEY (viewSetID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE viewField
(
id INT NOT NULL,
viewDefID INT,
fieldDefID INT,
attributeID VARCHAR(255),
fieldOrder INT,
flags INT,
options MEDIUMTEXT,
PRIMARY KEY (id),
KEY (viewDefID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE sharedLink
(
id INT NOT NULL,
uid VARCHAR(255),
clipID INT,
clipListID INT,
mediaType VARCHAR(255),
createdBy VARCHAR(255),
createdDate BIGINT,
expiryDate BIGINT,
externalProvider VARCHAR(255),
providerStatus INT,
providerProgress INT,
providerMessage TEXT,
providerData MEDIUMTEXT,
PRIMARY KEY (id),
KEY (uid)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mediaStore
(
id INT NOT NULL,
name VARCHAR(255),
PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mediaStorePathType
(
id INT NOT NULL,
mediaType VARCHAR(255),
mediaSubType VARCHAR(255),
target VARCHAR(255),
PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE mediaStorePath
(
id INT NOT NULL,
mediaStoreID INT,
mediaStorePathTypeID INT,
path TEXT,
pathOrder INT,
PRIMARY KEY (id),
KEY (mediaStoreID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE webWorkspace
(
id INT NOT NULL,
name VARCHAR(255),
pos INT,
visibility TEXT,
packedSettings MEDIUMTEXT,
PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE service
(
id INT NOT NULL,
serviceType VARCHAR(255),
serviceUID VARCHAR(255),
name VARCHAR(255),
jobDataDesc MEDIUMTEXT,
data MEDIUMTEXT,
PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE job
(
id INT NOT NULL,
userID INT,
jobType VARCHAR(255),
serviceType VARCHAR(255),
parentJobID INT,
clipID INT,
status VARCHAR(255),
statusCode INT,
data MEDIUMTEXT,
createdDate BIGINT,
lastModifiedDate BIGINT,
PRIMARY KEY (id),
KEY (parentJobID),
KEY (clipID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE jobResult
(
id INT NOT NULL,
jobID INT,
name VARCHAR(255),
data MEDIUMTEXT,
createdDate BIGINT,
PRIMARY KEY (id),
KEY (jobID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE chatChannel
(
id INT NOT NULL,
name VARCHAR(255),
createdByUserID INT,
createdDate BIGINT,
lastUpdated BIGINT,
message TEXT,
isPrivate TINYINT(1),
visibility TEXT,
linkedObjectClassID INT,
linkedObjectID INT,
PRIMARY KEY (id),
KEY (linkedObjectClassID,linkedObjectID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE chatMessage
(
id INT NOT NULL,
fromUserID INT,
toUserID INT,
toChannelID INT,
replyToMessageID INT,
postedDate BIGINT,
messageType INT,
message MEDIUMTEXT,
PRIMARY KEY (id),
KEY (toChannelID),
KEY (fromUserID),
KEY (toUserID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE chatMessageBox
(
id INT NOT NULL,
userID INT,
chatUserID INT,
chatChannelID INT,
lastUpdated BIGINT,
unread INT,
PRIMARY KEY (id),
KEY (userID)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Required rows. Ids below 1000 are reserved for them; maxId hands out the rest.

INSERT INTO version (type,version) VALUES ('DB Schema','4.54');
INSERT INTO maxId (maxId) VALUES (1000);
INSERT INTO c_user (id,name,notes,password,roleID,realname,email,inactive) VALUES (0,'System',NULL,NULL,NULL,'System',NULL,0);
INSERT INTO c_group (id,name,notes,defaultPerms,acl) VALUES (0,'System',NULL,0,NULL);
-- Catalog 0 is the recycle bin: deleted clips move there until housekeeping removes them
INSERT INTO catalog (id,seq,userID,groupID,name,whoCreated,whoSaved,owner,comment,whenCreated,whenExtended,whenSaved,whenPublished,readOnly,readProtected,password,version) VALUES (0,0,NULL,NULL,'Recycle Bin',NULL,NULL,NULL,NULL,0,0,0,0,0,0,0,NULL);
-- A permission row for group 0 leaves the system user unrestricted in every group
INSERT INTO c_permission (userID,groupID,perms) VALUES (0,0,4095);

INSERT INTO objectClass (id,identifier,name,isBuiltIn) VALUES (1,'catalog','Catalog',1);
INSERT INTO objectClass (id,identifier,name,isBuiltIn) VALUES (2,'clip','Clip',1);
INSERT INTO objectClass (id,identifier,name,isBuiltIn) VALUES (3,'marker','Marker',1);
INSERT INTO objectClass (id,identifier,name,isBuiltIn) VALUES (4,'media','Source Media',1);
INSERT INTO objectClass (id,identifier,name,isBuiltIn) VALUES (5,'importSource','Import Source',1);
INSERT INTO objectClass (id,identifier,name,isBuiltIn) VALUES (6,'user','User Account',1);
INSERT INTO objectClass (id,identifier,name,isBuiltIn) VALUES (7,'clipList','Clip List',1);

INSERT INTO clipTypes (type,name) VALUES (0,'Unknown');
INSERT INTO clipTypes (type,name) VALUES (1,'Source Clip');
INSERT INTO clipTypes (type,name) VALUES (2,'DV Clip');
INSERT INTO clipTypes (type,name) VALUES (3,'DV Start of Scene');
INSERT INTO clipTypes (type,name) VALUES (4,'DV End of Scene');
INSERT INTO clipTypes (type,name) VALUES (5,'Source (EditDV)');
INSERT INTO clipTypes (type,name) VALUES (6,'Source (OMF)');
INSERT INTO clipTypes (type,name) VALUES (7,'QT Movie');
INSERT INTO clipTypes (type,name) VALUES (8,'Still Image');
INSERT INTO clipTypes (type,name) VALUES (9,'Audio Only');
INSERT INTO clipTypes (type,name) VALUES (10,'ASF Movie');
INSERT INTO clipTypes (type,name) VALUES (11,'AVI Movie');
INSERT INTO clipTypes (type,name) VALUES (12,'MPEG Movie');
INSERT INTO clipTypes (type,name) VALUES (13,'RAW Image');
INSERT INTO clipTypes (type,name) VALUES (14,'Sequence');
INSERT INTO clipTypes (type,name) VALUES (15,'MXF Movie');
INSERT INTO clipTypes (type,name) VALUES (16,'RED Movie');
INSERT INTO clipTypes (type,name) VALUES (20,'Metaclip');
INSERT INTO clipTypes (type,name) VALUES (21,'MXF Metaclip');
INSERT INTO clipTypes (type,name) VALUES (22,'RED Metaclip');
INSERT INTO clipTypes (type,name) VALUES (23,'Still Metaclip');
INSERT INTO clipTypes (type,name) VALUES (24,'Image Sequence');
