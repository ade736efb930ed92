-- The example database behind the form "contact" (H2, in memory; run on every new connection)
CREATE TABLE IF NOT EXISTS contact (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(100), email VARCHAR(100));
CREATE TABLE IF NOT EXISTS contact_topic (contact_id INT, topic INT);
INSERT INTO contact (name, email) SELECT 'Ada', 'ada@example.org' WHERE NOT EXISTS (SELECT * FROM contact);
