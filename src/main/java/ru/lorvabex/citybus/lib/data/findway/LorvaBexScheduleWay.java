package ru.lorvabex.citybus.lib.data.findway;

/**
 * One schedule option for a trip; boxed fields let any value be absent as null.
 */
public class LorvaBexScheduleWay {
    /**
     * Номер рейса
     */
    public String flightNumber;
    /**
     * Название маршрута
     */
    public String routeName;
    /**
     * Тип транспорта
     */
    public Integer transportType;
    /**
     * Время отправления
     */
    public Long departureTime;
    /**
     * Время прибытия
     */
    public Long arriveTime;
    /**
     * Время в пути
     */
    public Long duration;
}
