-- Study history, written by the app; empty at first.
CREATE TABLE study_word (id TEXT UNIQUE, studydate TEXT, studytimes INTEGER DEFAULT 0, answer INTEGER DEFAULT 0, wrong INTEGER DEFAULT 0, vol TEXT, level TEXT);
CREATE TABLE dont_know (id TEXT, eng TEXT, vol TEXT, times INTEGER, date TEXT, pum TEXT);
CREATE TABLE history_diag (diag_ymd TEXT, diag_lv TEXT, category TEXT, judge_lv TEXT, judge_score TEXT, pum TEXT, answer1 TEXT, answer2 TEXT, answer3 TEXT, answer4 TEXT, answer5 TEXT, answer6 TEXT, reg_date TEXT);
