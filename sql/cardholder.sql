-- Card accounts looked up by Test.selectCardAccount.
CREATE TABLE IF NOT EXISTS e_cardholder (
    card_account VARCHAR(32) NOT NULL,
    card_num VARCHAR(32) NOT NULL
);
