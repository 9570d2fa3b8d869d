-- Tables of the MySQL timetable jobs (ScheduleUpdater: database bus_schedule; BusScheduleUpdater: transit_bus).
-- Load into each database:  mysql bus_schedule < schedule.sql ; mysql transit_bus < schedule.sql

-- One row per departure. weekday: digits 0 (Sunday) … 6 (Saturday), e.g. 12345 or 06, or * for a headway
-- row; direction 0 or 1; version '', seq_name (the stop the trip starts at) or travel:…; arrivaltime HH:mm at
-- the first stop (may pass 24:00); stoptime the stops' times, seq*HH:mm[*stopId] joined by @; full 1 when
-- every stop has a time; nstation the number of stops; ntime the number of stops in stoptime.
CREATE TABLE IF NOT EXISTS schedule (
	routeid VARCHAR(64) NOT NULL,
	weekday VARCHAR(16) NOT NULL,
	direction INT NOT NULL,
	version VARCHAR(128) NOT NULL DEFAULT '',
	arrivaltime VARCHAR(8) NOT NULL,
	stoptime TEXT NOT NULL DEFAULT '',
	full INT DEFAULT 0,
	nstation INT DEFAULT 0,
	ntime INT DEFAULT 0,
	KEY schedule_route (routeid, direction, arrivaltime)
) DEFAULT CHARSET=utf8mb4;

-- Headway periods, inserted by position: route, direction, weekday digits, start and end HH:mm (end may pass
-- 24:00), then the shortest and longest headway in minutes (or, for a route that does not run that day, -98
-- and the notice).
CREATE TABLE IF NOT EXISTS frequency (
	routeid VARCHAR(64) NOT NULL,
	direction INT NOT NULL,
	weekday VARCHAR(16) NOT NULL,
	start VARCHAR(8) NOT NULL,
	end VARCHAR(8) NOT NULL,
	minheadway VARCHAR(64) NOT NULL DEFAULT '',
	maxheadway VARCHAR(64) NOT NULL DEFAULT '',
	KEY frequency_route (routeid, direction)
) DEFAULT CHARSET=utf8mb4;
