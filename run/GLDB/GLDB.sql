connect 'jdbc:derby:db/GLDB;create=true';
create table XSequence (SequenceID int not null primary key, NextValue bigint not null);
insert into XSequence (SequenceID, NextValue) values (142, 1);
exit;
