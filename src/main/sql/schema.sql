-- The tables of the FatturaPA export, for MariaDB.

-- The company: the sender of the invoices, and its settings for the export.
create table if not exists dati_azienda (
    id int primary key,
    ragione_sociale varchar(80),
    titolo varchar(10),
    nome varchar(60),
    cognome varchar(60),
    partita_iva varchar(28),
    cfiscale varchar(16),
    paese char(2) not null default 'IT',
    regime_fiscale varchar(4) not null default 'RF01',
    indirizzo varchar(60),
    cap varchar(10),
    localita varchar(60),
    provincia varchar(2),
    telefono varchar(12),
    fax varchar(12),
    email varchar(256),
    rea_ufficio varchar(2),
    rea_numero varchar(20),
    rea_capitale_sociale decimal(15,2),
    rea_socio_unico varchar(2),
    rea_stato_liquidazione varchar(2),
    includi_rivalsa_in_iva tinyint(1),
    includi_rivalsa_in_imp_ritenuta tinyint(1),
    sottrai_rivalsa tinyint(1),
    zero_come_uno tinyint(1),
    codiceIvaBollo varchar(10)
);

-- The transmitter, the last progressive used, and the export options.
create table if not exists export_xml_pa_parametri (
    id int primary key,
    trasmittente_id_paese char(2),
    trasmittente_id_codice varchar(28),
    trasmittente_telefono varchar(12),
    trasmittente_email varchar(256),
    progressivo int not null default 0,
    progressivo_ts timestamp null,
    terzo_int_denominazione varchar(80),
    terzo_int_p_iva varchar(28),
    terzo_int_id_paese char(2),
    terzo_int_c_fiscale varchar(16),
    sogg_emit varchar(2),
    fe_formato_numerazione varchar(40),
    fe_separatore_numero_anno varchar(5),
    dg_dr_totale_da_esportare varchar(10),
    fe_codice_tipo_articoli varchar(35),
    fe_inserisci_note tinyint(1)
);

-- The XML last made for each sales invoice, and for each purchase invoice.
create table if not exists test_fatt_xmlpa (
    id_fattura int primary key,
    file_xml longtext,
    file_xml_nome varchar(100),
    file_xml_ts timestamp null,
    file_xml_prog varchar(5)
);

create table if not exists test_fatt_acquisto_xmlpa (
    id_fattura int primary key,
    file_xml_gen longtext,
    file_xml_nome_gen varchar(100),
    file_xml_ts_gen timestamp null,
    file_xml_prog_gen varchar(5)
);

-- Transport documents that invoices draw on.
create table if not exists test_ddt (
    id int primary key auto_increment,
    serie varchar(10),
    numero int,
    data date
);

create table if not exists codici_iva (
    codice varchar(10) primary key,
    percentuale decimal(5,2) not null default 0,
    codice_natura_xmlpa varchar(4)
);

-- Attachments: the bytes when stored in the database, else the name on Dropbox or on the share.
create table if not exists files (
    id int primary key auto_increment,
    filename varchar(255),
    md5 varchar(32),
    type varchar(20),
    bytes longblob,
    filename_drp_smb varchar(255)
);
