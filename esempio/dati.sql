-- Example rows: the company, the export parameters, the VAT codes and one attachment.
insert into dati_azienda (id, ragione_sociale, partita_iva, cfiscale, paese, regime_fiscale, indirizzo, cap, localita, provincia,
    telefono, email, rea_ufficio, rea_numero, rea_capitale_sociale, rea_socio_unico, rea_stato_liquidazione,
    includi_rivalsa_in_iva, includi_rivalsa_in_imp_ritenuta, sottrai_rivalsa, zero_come_uno, codiceIvaBollo)
values (1, 'Rossi Forniture S.r.l.', '01234567890', '01234567890', 'IT', 'RF01', 'Via Roma 1', '20121', 'Milano', 'MI',
    '0212345678', 'info@rossiforniture.example', 'MI', '1234567', 10000.00, 'SM', 'LN',
    1, 1, 0, 0, '15');

insert into export_xml_pa_parametri (id, trasmittente_id_paese, trasmittente_id_codice, progressivo)
values (1, 'IT', '01234567890', 0);

insert into codici_iva (codice, percentuale, codice_natura_xmlpa) values
    ('22', 22.00, null),
    ('10', 10.00, null),
    ('4', 4.00, null),
    ('15', 0.00, 'N1');

insert into files (id, filename, md5, type, bytes, filename_drp_smb)
values (1, 'condizioni.txt', null, 'txt', 'Condizioni generali di fornitura: pagamento a 30 giorni.', 'condizioni.txt');
