-- The two tables that the app and the PC program share on the SQL Server database.
CREATE TABLE cihazlar (pcserino NVARCHAR(100), sifre NVARCHAR(100));
CREATE TABLE yazilar (sifre NVARCHAR(100), yazi NVARCHAR(4000), pcserino NVARCHAR(100));
