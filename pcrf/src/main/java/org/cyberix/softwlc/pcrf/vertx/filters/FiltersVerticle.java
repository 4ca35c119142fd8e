package org.cyberix.softwlc.pcrf.vertx.filters;

import io.vertx.core.Future;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;
import io.vertx.rxjava.core.AbstractVerticle;
import io.vertx.rxjava.core.eventbus.Message;
import io.vertx.rxjava.ext.jdbc.JDBCClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.cyberix.softwlc.hazelcast.common.DbConst;
import org.cyberix.softwlc.hazelcast.radius.PcrfJsonTools;
import org.cyberix.softwlc.pcrf.common.PcrfCommand;
import org.cyberix.softwlc.pcrf.common.pcrf.JsonMsgLabel;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.softwlc.pcrf.tools.JsonCollector;
import org.cyberix.softwlc.pcrf.tools.filters.UrlUtils;
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.MySqlClientFactoryVersion2;

// Верикл обрабатывает сообщения: getFilterList, getFilterContent, deleteFilter, deleteFilterCache.
// getFilterContent - читаем данные из БД и кэшируем их в файлы в определенной директории
// deleteFilter - удаляем запись фильтра (или один тип его контента) из БД и кэш-файлы
// deleteFilterCache - удаляем кэш-файлы фильтра
// getFilterList - получаем список фильтров из БД

public class FiltersVerticle extends AbstractVerticle {

    public static final String SELECT_ALL_FILTERS = "SELECT name, domain, access_type FROM filters";
    public static final String SELECT_FILTER_BY_NAME = "SELECT name, domain, access_type FROM filters WHERE name=?";
    public static final String DELETE_FILTER_BY_NAME = "DELETE FROM filters WHERE name=?";
    public static final String DELETE_ONE_CONTENT_TYPE = "" +
            "    DELETE fc FROM filters f LEFT JOIN filter_content fc on f.id=fc.filter_id\n" +
            "    WHERE f.name=? AND fc.content_type=?\n";
    public static final String SELECT_CONTENT_BY_NAME = "" +
            "    SELECT fc.content, fc.content_type FROM filters f LEFT JOIN filter_content fc on f.id=fc.filter_id\n" +
            "    WHERE f.name=?\n";
    public static final String SELECT_CONTENT_BY_NAME_AND_TYPE = "" +
            "    SELECT fc.content, fc.content_type FROM filters f LEFT JOIN filter_content fc on f.id=fc.filter_id\n" +
            "    WHERE f.name=?\n" +
            " AND fc.content_type=?";
    public static final String INSERT_FILTER_PREPARED = "INSERT INTO filters(name,domain,access_type) VALUES(?,?,?)";
    public static final String INSERT_FILTER_CONTENT_PREPARED = "INSERT INTO filter_content(filter_id, content_type, content) VALUES(?,?,?)";
    // Логгер
    private Logger logger;
    // Имя директории в которой храняться кэш-файлы фильтов
    private String filtersCacheDir;
    //JDBC клиент для БД pcrf
    private JDBCClient pcrfMysqlClient;

    @Override
    public void start(Future<Void> startFuture) throws Exception {
        // Инициализируем логгер
        logger = LoggerFactory.getLogger(FiltersVerticle.class);
        // Читаем директорию в которой храняться кэш-файлы фильтров. Если не задана, то устанавливаем ее в значение "/var/lib/cyberix-pcrf/filters/"
        filtersCacheDir = config().getString("filters.cache.dir", "/var/lib/cyberix-pcrf/filters/");
        // Инициализируем JDBC клиент для БД pcrf
        pcrfMysqlClient = MySqlClientFactoryVersion2.createShared(vertx, config().getJsonObject("sql.pcrf", DbConst.PCRF_DB_DEFAULT), "sql.pcrf");

        //определея адрес общего консьюмера на шине и подписываем консьюмер на наше событие
        //для обработки сообщений используем функцию processMessage
        vertx.eventBus().consumer("filters.verticle", this::processMessage).completionHandler(res -> {
            if (res.succeeded()) {
                //если нет проблем с шиной после открытия общего консьюмера на ней
                //то также как и в верхнем случае, пытаемся открыть локальный консьюмер
                //самое интересное этот локальный консьюмер видит только свой инстанс вертикла
                //то есть если мы развернем несколько вертиклов одного типа, они будут видеть только себя,
                //а глобальный консьюмер на шине не может отличить их и равномерно отправляет сообщения на каждый
                vertx.eventBus().localConsumer("filters.verticle.local", this::processLocalMessage).completionHandler(e -> {
                    if (e.succeeded()) {
                        //если все хорошо, пишем в лог и успешно завершаем запуск вертикла через Future
                        logger.error("Started. Version: {}", getClass().getPackage().getImplementationVersion());
                        startFuture.complete();
                    } else {
                        //если возникли ошибки при открытии локального консьюмера пишем в лог ошибку и завершаем Future с ошибкой
                        logger.error("Error while open consumer {}", e.cause(), "filters.verticle.local");
                        startFuture.fail(e.cause());
                    }
                });
            } else {
                //если возникли ошибки при открытии общего консьюмера пишем в лог ошибку и завершаем Future с ошибкой
                logger.error("Error while open consumer {}", res.cause(), "filters.verticle");
                startFuture.fail(res.cause());
            }
        });
    }


    /**
     * Handles list, content and delete requests. Messages on this address reach only this verticle
     * instance.
     */
    private void processLocalMessage(Message<JsonObject> message) {
        JsonObject request = message.body();
        String commandStr = request.getString(JsonMsgLabel.command.name());
        try {
            // valueOf throws NullPointerException when the command field is missing and
            // IllegalArgumentException when the name is unknown. Both cases end as unknownCommand
            // below.
            PcrfCommand command = PcrfCommand.valueOf(commandStr);
            switch (command) {
                case getFilterList:
                    getFilterList(message);
                    break;
                case getFilterContent:
                    getFilterContent(message);
                    break;
                case deleteFilter:
                    deleteFilter(message);
                    break;
                default:
                    // Reached by valid commands that this address does not serve, such as
                    // deleteFilterCache.
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message, null, logger, command.name(), "filters.verticle.local");
                    break;
            }
        } catch (IllegalArgumentException | NullPointerException ie) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.unknownCommand, message, ie, logger, commandStr);
        }
    }

    private void processMessage(Message<JsonObject> message) {
        JsonObject request = message.body();
        String commandStr = request.getString(JsonMsgLabel.command.name());
        try {
            PcrfCommand command = PcrfCommand.valueOf(commandStr);
            // Cache deletion is the only command accepted on the shared address. Every other
            // command has to arrive on the local address.
            if(command == PcrfCommand.deleteFilterCache) {
                deleteFilterCache(message);
            } else {
                PcrfJsonTools.replyRxFail(PcrfErrorCode.unexpectedCommand, message, null, logger, command.name(), "filters.verticle");
            }
        } catch (IllegalArgumentException | NullPointerException ie) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.unknownCommand, message, ie, logger, commandStr);
        }
    }

    /**
     * Обрабатывает сообщение getFilterList.
     * Получает данные о всех фильтрах из БД.
     * Если в запросе есть значение name то делает запрос на получение данных только для конкретного name
     *
     * @param message сообщение пришедшее на шину
     */
    private void getFilterList(Message<JsonObject> message) {
        JsonObject request = message.body();
        // Limit and offset are appended to the SQL as text, not bound as parameters. Reading them
        // with getInteger keeps them numeric, e.g. 20 and 40 give "... LIMIT 20 OFFSET 40".
        Integer limit = request.getInteger(JsonMsgLabel.limit.name(), DbConst.DEF_LIMIT);
        Integer offset = request.getInteger(JsonMsgLabel.offset.name(), DbConst.DEF_OFFSET);
        String name = request.getString(JsonMsgLabel.name.name());
        JsonArray sqlParams = new JsonArray();
        String baseQuery = SELECT_ALL_FILTERS;
        // Проверяем есть ли параметр name в запросе
        if ((name != null)) {
            // The only bound parameter is the name. The all-filters query gets an empty parameter
            // array.
            baseQuery = SELECT_FILTER_BY_NAME;
            // Добавляем в параметры запроса значение name
            sqlParams.add(name);
        }
        // Собираем запрос к бд.
        String filtersQuery = new StringBuilder(baseQuery)
                .append(" LIMIT ").append(limit)
                .append(" OFFSET ").append(offset)
                .toString();
        // Делаем запрос получения фильтров.
        pcrfMysqlClient.rxQueryWithParams(filtersQuery, sqlParams)
                .subscribe(resultSet -> {
                            JsonObject reply = new JsonObject();
                            PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
                            // The reply echoes the limit and offset actually used, including the
                            // defaults.
                            reply.put(JsonMsgLabel.limit.name(), limit);
                            reply.put(JsonMsgLabel.offset.name(), offset);
                            JsonArray resultArray = new JsonArray();
                            // Проверяем пустой ли результат запроса
                            List<JsonArray> results = resultSet.getResults();
                            // A missing or empty result still replies with success, amount 0 and
                            // an empty data array.
                            if (results != null && !results.isEmpty()) {
                                resultArray = results.stream()
                                        .map(array -> {
                                            // Разбираем каждый полученный фильтр на name, domain и access_type
                                            String selectedName = array.getString(0);
                                            String domain = array.getString(1);
                                            String accessType = array.getString(2);
                                            // Формируем JSONObject с полученными данными
                                            JsonObject filterObject = new JsonObject();
                                            filterObject.put(JsonMsgLabel.name.name(), selectedName);
                                            filterObject.put(JsonMsgLabel.domain.name(), domain);
                                            // The access_type column is exposed under the "type"
                                            // label.
                                            filterObject.put(JsonMsgLabel.type.name(), accessType);
                                            // Возвращаем JSONObject с фильтром
                                            return filterObject;
                                        })
                                        // Обьединяем все фильтры в один массив
                                        .collect(new JsonCollector());
                            }
                            // This is the number of rows in this page, not the total number of
                            // filters.
                            reply.put(JsonMsgLabel.amount.name(), resultArray.size());
                            reply.put(JsonMsgLabel.data.name(), resultArray);
                            message.reply(reply);
                        },
                        throwable -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, throwable, logger, "cyberix_pcrf.filters", throwable.getMessage()));
    }


    /**
     * Обрабатывает сообщение deleteFilter.
     * Удаляет запись фильтра и его кэш-файлы. Если передан параметр content, удаляет только контент этого типа.
     *
     * @param message сообщение пришедшее на шину
     */
    private void deleteFilter(Message<JsonObject> message) {
        JsonObject request = message.body();
        // Проверяем наличие name в запросе
        String name = request.getString(JsonMsgLabel.name.name());
        // Both a missing name and an empty name are rejected as a missing mandatory parameter.
        if (name != null && !name.isEmpty()) {
            // Проверка имени фильтра на недопустимые символы
            if (name.contains(".")) {
                PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message, null, logger, JsonMsgLabel.name.name(), name);
                return;
            }
            // Формируем базовый запрос удаления строки с именем равным name из БД.
            String deleteQuery = DELETE_FILTER_BY_NAME;
            String matchingFileNamePart = name;
            // Parameter order follows the placeholders: name first, then content_type when a type
            // is given.
            JsonArray deleteFilterParams = new JsonArray().add(name);
            // Проверяем наличие контента в запросе
            String content = request.getString(JsonMsgLabel.content.name());
            if (content != null) {
                // Проверяем тип полученного контента
                Optional<FilterContentType> filterContentType = FilterContentType.findByName(content);
                // Если получен неизвестный тип то завершаем операцию
                if(filterContentType.isEmpty()) {
                    PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message, null, logger, JsonMsgLabel.content.name(), content);
                    return;
                } else {
                    // Манипулируем запросом. Он удаляет не всю запись а только одну ее часть с content_type
                    deleteQuery = DELETE_ONE_CONTENT_TYPE;
                    deleteFilterParams.add(content);
                    matchingFileNamePart += "." + content;
                }
            }
            // Удаляем кэш-файлы находящиеся в директории
            deleteFilterFile(name);
            deleteFilterFile(matchingFileNamePart);
            // Without a content type the whole filter goes, and with it the cache file of each type.
            for (FilterContentType type : FilterContentType.values()) {
                if (content == null) deleteFilterFile(name + "." + type.getMsgLabel().name());
            }
            // Обновляем БД, используя созданный ранее параметризованный запрос deleteQuery и массив deleteFilterParams записав в него имя фильтра и имя контена
            // Ответ содержит только статус успешного исполнения
            pcrfMysqlClient.rxUpdateWithParams(deleteQuery, deleteFilterParams)
                    .subscribe(updateResult -> {
                                JsonObject reply = new JsonObject();
                                PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
                                message.reply(reply);
                            },
                            throwable -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, throwable, logger, "cyberix_pcrf.filters", throwable.getMessage()));
        } else {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.name.name());
        }
    }

    /**
     * Обрабатывает сообщение deleteFilterCache.
     * Удаляет cacheFile в директории.
     *
     * @param message сообщение пришедшее на шину
     */
    private void deleteFilterCache(Message<JsonObject> message) {
        JsonObject request = message.body();
        // Проверяем наличие name в запросе
        String name = request.getString(JsonMsgLabel.name.name());
        if (name != null && !name.isEmpty()) {
            // Проверка имени фильтра на недопустимые символы
            if (name.contains(".")) {
                PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message, null, logger, JsonMsgLabel.name.name(), name);
                return;
            }
            // Удаляем кэш-файлы находящиеся в директории
            deleteFilterFile(name);
            // Removes the untyped file plus one file per known content type, which covers every
            // file name getFilterContent can produce.
            for (FilterContentType filterContentType : FilterContentType.values()) {
                deleteFilterFile(name+"."+filterContentType.getMsgLabel().name());
            }
            // Ответ пустой и означает успешность исполнения
            message.reply(new JsonObject());
        } else {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.name.name());
        }
    }

    /**
     * Удаляет кэш-файл по имени файла в директории кэш-файлов
     * @param filterName имя удаляемого фильтра
     * @return произошло ли удаление файла
     */
    private boolean deleteFilterFile(String filterName) {
        // The path is plain string concatenation, so the configured cache directory must end with
        // a separator. The default value does.
        File filterFile = new File(filtersCacheDir + filterName);
        if (filterFile.exists()) {
            return filterFile.delete();
        }
        // A missing file counts as deleted. No caller reads the returned value.
        return true;
    }

    /**
     * Метод обрабатывает сообщения getFilterContent.
     * Отправляет путь до кэш фала фильтра, если такой файл ранее своходил в кэш.
     * Если файл ранее не был закэширован обращается к БД для проверки существования фильтра с параметрами
     * В случае если фильтр присутствует в БД создает в фалловой системе соответствующий файл и возвращает путь до него.
     * Если фильтр отсутствует в БД, файл не создается, но путь до него все равно возвращается с кодом успеха
     * @param message сообщение пришедшее на шину
     */
    private void getFilterContent(Message<JsonObject> message) {
        JsonObject request = message.body();
        // Проверяем наличие name в запросе
        String name = request.getString(JsonMsgLabel.name.name());
        // An empty name would name the cache directory itself.
        if (name == null || name.isEmpty()) {
            PcrfJsonTools.replyRxFail(PcrfErrorCode.mandatoryParamNotFound, message, null, logger, JsonMsgLabel.name.name());
            return;
        }
        // Проверка имени фильтра на недопустимые символы
        if (name.contains(".")) {
            // Cache files are named "name" or "name.type", so a dot in the name could make one
            // filter's file collide with another filter's typed file.
            PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message, null, logger, JsonMsgLabel.name.name(), name);
            return;
        }
        // Формируем базовый запрос получения контена с именем равным name и записываем результат в resultQueryPrototype
        String resultQueryPrototype = SELECT_CONTENT_BY_NAME;
        String matchingFileNamePart = name;
        JsonArray selectFilterParams = new JsonArray().add(name);
        // Проверяем наличие контента в запросе
        String content = request.getString(JsonMsgLabel.content.name());
        if (content != null) {
            // Проверяем тип полученного контента
            Optional<FilterContentType> filterContentType = FilterContentType.findByName(content);
            // Если получен неизвестный тип то завершаем операцию
            if(filterContentType.isEmpty()) {
                PcrfJsonTools.replyRxFail(PcrfErrorCode.invalidValue, message, null, logger, JsonMsgLabel.content.name(), content);
                return;
            } else {
                // Манипулируем выходным запросом. Он получаем не всю запись из БД а только определенный контент
                resultQueryPrototype = SELECT_CONTENT_BY_NAME_AND_TYPE;
                // For example, name "kids" with content "urls" gives the file "kids.urls" inside
                // the cache directory.
                matchingFileNamePart += "." + content;
                selectFilterParams.add(content);
            }
        }
        // This is a final copy so the database callback can capture it.
        final String matchingFileName = matchingFileNamePart;
        // Создаем диреторию на файловой системе для хранения кэш файлов с фильтрами
        new File(filtersCacheDir).mkdirs();
        // Чтение параметров фильтра из БД и генерация файла со списком на основании этих данных в подготовленной директории.
        // Сначала определяем файл фильтра для имени name или name.type
        File filterFile = new File(filtersCacheDir + matchingFileName);
        // Путь к кэш-файлу фильтра
        Path normalizedFilterFilePath = filterFile.toPath();
        JsonObject reply = new JsonObject();
        PcrfJsonTools.appendStatus(reply, PcrfErrorCode.success);
        // The path is put into the reply before the lookup. The same success reply is sent whether
        // the file already exists, is created now, or the filter is not in the database at all.
        reply.put(JsonMsgLabel.filepath.name(), normalizedFilterFilePath.toAbsolutePath().toString());
        // Проверяем существует ли в файловой системе этот кэш-файл.
        if (filterFile.exists()) {
            logger.debug("Filter cache file exists for " + matchingFileName + ". Reply to {}: {}", request, reply);
            message.reply(reply);
        } else {
            logger.debug("Filter cache file not found. Trying to load from database for: " + matchingFileName);
            // Если таких фильтров нет в БД то файл не создаем и отвечаем путем к нему и кодом успеха
            pcrfMysqlClient.rxQueryWithParams(resultQueryPrototype, selectFilterParams)
                    .subscribe(resultSet -> {
                        try {
                            List<JsonArray> dbResults = resultSet.getResults();
                            // With the name-only query the LEFT JOIN still returns one row for a
                            // filter that has no content, with null content and type. That row is
                            // logged as an unknown type and the file stays empty. The typed query
                            // filters such rows out in its WHERE clause.
                            if (dbResults != null && !dbResults.isEmpty()) {
                                logger.debug("Filter found in database. Creating cache file: " + matchingFileName);
                                // Создаем кэш-файл для данного имени
                                filterFile.createNewFile();
                                // Try-with-resources closes the writer and stream even when a
                                // write throws. The exception then reaches the catch below.
                                try(FileOutputStream outStream = FileUtils.openOutputStream(normalizedFilterFilePath.toFile());
                                    BufferedWriter outWriter = new BufferedWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8))) {
                                    // Проходим по всему результату и заполняем файл параметрами из БД
                                    for (JsonArray array : dbResults) {
                                        String filterContent = array.getString(0);
                                        // Тип контена
                                        String dbContentType = array.getString(1);
                                        Optional<FilterContentType> typeOptional = FilterContentType.findByName(dbContentType);
                                        if(typeOptional.isPresent()) {
                                            FilterContentType filterType = typeOptional.get();
                                            // Преобразуем строку в зависимости от типа контента
                                            String lineToWrite = handleFilterContentLineByType(filterContent, filterType);
                                            outWriter.write(lineToWrite);
                                            outWriter.newLine();
                                        } else {
                                            // A row with an unrecognised type is skipped, so the
                                            // remaining rows are still written.
                                            logger.error("Unknown filter type from DB: '" + dbContentType + "' for:" + matchingFileName);
                                        }
                                    }
                                }
                            } else {
                                logger.debug("Filter not found in database: " + matchingFileName);
                            }
                            logger.debug("Reply to {}: {}", request, reply);
                            message.reply(reply);
                        } catch (Exception e) {
                            // Any I/O failure while building the file is reported as an internal
                            // error rather than a storage error, and the partial file is removed so
                            // that a later request does not take it for the filter.
                            filterFile.delete();
                            PcrfJsonTools.replyRxFail(PcrfErrorCode.unknownInternalServerError, message, e, logger);
                        }
                    },
                            throwable -> PcrfJsonTools.replyRxFail(PcrfErrorCode.mysqlStorageError, message, throwable, logger, "cyberix_pcrf.filters", throwable.getMessage()));
        }
    }

    /**
     * Проверяет тип фильтра и в случае если этот тип требует преобразоания возвращаем результат преобразования.
     * Иначе просто возвращаем строку.
     * @param originalLine исходная строка с адресом
     * @param filterContentType тип контента фильтра
     * @return возвращаем строку с адресом, возможно подготовленную для определнного фильтра
     */
    private String handleFilterContentLineByType(String originalLine, FilterContentType filterContentType) {
        // REGEXPS lines need no conversion and fall through to the default branch unchanged.
        switch (filterContentType) {
            case URLS:
                return UrlUtils.getBrasUrl(originalLine);
            case TCP_IP_MASKS:
                return UrlUtils.writeIpToRegexpTcp(originalLine, logger);
            case IP_MASKS:
                return UrlUtils.writeIpToRegexpHttp(originalLine, logger);
            default:
                return originalLine;
        }
    }
}
