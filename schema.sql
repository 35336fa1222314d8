CREATE TABLE IF NOT EXISTS phone (time timestamp, karl smallint, paul smallint, otto smallint);
