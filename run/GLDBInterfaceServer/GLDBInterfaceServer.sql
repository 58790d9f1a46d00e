connect 'jdbc:derby:db/GLDBIS;create=true';
create table XExchange (NPANXX varchar(6) not null primary key, City varchar(40));
insert into XExchange (NPANXX, City) values ('212555', 'New York'), ('415555', 'San Francisco'), ('905555', 'Toronto'), ('916555', 'Sacramento');
exit;
