package com.intel.console.server.infrastructure.datamanagement;

import com.intel.console.server.bean.CriteriaDescriptor;
import com.intel.console.server.bean.ErrorObj;
import com.intel.console.server.bean.FilterDescriptor;
import com.intel.console.server.bean.JobBaseResponse;
import com.intel.console.server.bean.JobErrorResponse;
import com.intel.console.server.bean.JobResponse;
import com.intel.console.server.bean.PaginationDescriptor;
import com.intel.console.server.bean.SortDescriptor;
import com.intel.console.server.database.ConnectionProvider;
import com.intel.console.server.exception.ConsoleDbException;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Applies the criteria of a list op to its records: the filters (a record passes when, for every
 * filter, its field compares by the filter's op to one of the targets), the sorts (order 1
 * ascending, any other descending, the first sort deciding first) and the page (zero-based; a page
 * past the end gives the last page). Fields are bean members read through their getters.
 */
public class CriteriaObjHandler {

    private static final int ERR_INVALID_CRITERIA = -1912471549;

    private static final List<String> OPS = Arrays.asList("=", ">", ">=", "<", "<=");

    /** Date formats a filter target may take; the first is the one dates are sent out in. */
    private static final String[] DATE_PATTERNS = {
        "yyyy-MM-dd'T'H:mm:ss'Z'", "yyyy-MM-dd'T'H:mm:ss.SSSX", "yyyy-MM-dd'T'H:mm:ssX",
        "yyyy-MM-dd HH:mm:ssz", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

    private CriteriaObjHandler() {
    }

    /**
     * The getter of field in cls, or null if cls has none.
     */
    public static Method getFieldAccessor(Class<?> cls, String field) {
        if (field == null || field.isEmpty()) {
            return null;
        }
        String name = Character.toUpperCase(field.charAt(0)) + field.substring(1);
        for (String prefix : new String[] { "get", "is" }) {
            try {
                Method method = cls.getMethod(prefix + name);
                if (method.getReturnType() != void.class) {
                    return method;
                }
            } catch (NoSuchMethodException e) {
                // try the next prefix
            }
        }
        return null;
    }

    /**
     * Null when the criteria fit cls, else the error response naming each bad part: a filter on a
     * field cls lacks, with an unknown op, or with a target that is no value of the field; a sort
     * on a field cls lacks; a negative page or a page size below one.
     */
    public static JobErrorResponse checkCriteriaObj(Class<?> cls, CriteriaDescriptor crDes) {
        List<String> errors = new ArrayList<String>();
        if (crDes.getFilterObj() != null) {
            for (FilterDescriptor fd : crDes.getFilterObj()) {
                Method accessor = getFieldAccessor(cls, fd.getField());
                if (accessor == null) {
                    errors.add("filterObj.field: " + fd.getField());
                } else if (!OPS.contains(fd.getOp())) {
                    errors.add("filterObj.op: " + fd.getOp());
                } else if (fd.getOpTarget() == null || fd.getOpTarget().length == 0) {
                    errors.add("filterObj.opTarget: " + fd.getField());
                } else {
                    for (String target : fd.getOpTarget()) {
                        if (toValue(accessor.getReturnType(), target) == null) {
                            errors.add("filterObj.opTarget: " + fd.getField() + " " + target);
                        }
                    }
                }
            }
        }
        if (crDes.getSortObj() != null) {
            for (SortDescriptor sd : crDes.getSortObj()) {
                if (getFieldAccessor(cls, sd.getField()) == null) {
                    errors.add("sortObj.field: " + sd.getField());
                }
            }
        }
        PaginationDescriptor pd = crDes.getPaginationObj();
        if (pd != null && (pd.getCurrentPage() < 0 || pd.getRowCountPerPage() <= 0)) {
            errors.add("paginationObj");
        }
        if (errors.isEmpty()) {
            return null;
        }
        JobErrorResponse response = new JobErrorResponse();
        response.setResponseCode(ERR_INVALID_CRITERIA);
        response.setErrorObj(new ErrorObj("invalid criteria", errors.toArray(new String[errors.size()])));
        return response;
    }

    /**
     * Filters, sorts and pages records (instances of cls). The response holds the page as a cls
     * array and, in its criteria, the page actually returned with the count of all records that
     * passed the filters. Filters and sorts on fields cls lacks are ignored.
     */
    public static JobResponse handleCriteriaObj(Class<?> cls, Object[] records, CriteriaDescriptor crDes) {
        if (crDes == null) {
            crDes = new CriteriaDescriptor();
        }
        List<Object> passed = new ArrayList<Object>();
        if (records != null) {
            for (Object record : records) {
                if (matches(cls, record, crDes.getFilterObj())) {
                    passed.add(record);
                }
            }
        }
        Comparator<Object> comparator = null;
        if (crDes.getSortObj() != null) {
            for (SortDescriptor sd : crDes.getSortObj()) {
                Method accessor = getFieldAccessor(cls, sd.getField());
                if (accessor != null) {
                    RecordComparator next = new RecordComparator(accessor, sd.getOrder() == 1);
                    comparator = comparator == null ? next : comparator.thenComparing(next);
                }
            }
        }
        if (comparator != null) {
            passed.sort(comparator);
        }
        PaginationDescriptor page = page(crDes.getPaginationObj(), passed.size());
        int from = page.getCurrentPage() * page.getRowCountPerPage();
        List<Object> rows = passed.subList(Math.min(from, passed.size()),
                Math.min(from + page.getRowCountPerPage(), passed.size()));
        return response(cls, rows, page);
    }

    /**
     * As handleCriteriaObj(Class, Object[], CriteriaDescriptor), for the records stored in the
     * table of mapping: the filters, sorts and page run in SQL on the mapped columns, and each row
     * read becomes a cls through its setters. Fields without a column are ignored.
     */
    public static JobBaseResponse handleCriteriaObj(Class<?> cls, CriteriaDescriptor crDes, ClassTableMapping mapping)
            throws ConsoleDbException {
        if (crDes == null) {
            crDes = new CriteriaDescriptor();
        }
        List<Object> params = new ArrayList<Object>();
        String from = " FROM \"" + mapping.tName + "\"" + where(cls, crDes, mapping, params);
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        ResultSet res = null;
        try {
            statement = prepare(conn, "SELECT COUNT(*)" + from, params);
            res = statement.executeQuery();
            res.next();
            PaginationDescriptor page = page(crDes.getPaginationObj(), res.getInt(1));
            ConnectionProvider.close(res);
            ConnectionProvider.close(statement);

            StringBuilder sql = new StringBuilder("SELECT ");
            for (int i = 0; i < mapping.tableColumns.size(); i++) {
                sql.append(i == 0 ? "\"" : ", \"").append(mapping.tableColumns.get(i)).append('"');
            }
            sql.append(from).append(" ORDER BY ");
            boolean ascending = true;
            if (crDes.getSortObj() != null) {
                for (SortDescriptor sd : crDes.getSortObj()) {
                    String column = mapping.getColumn(sd.getField());
                    if (column != null) {
                        sql.append('"').append(column).append(sd.getOrder() == 1 ? "\" ASC, " : "\" DESC, ");
                    }
                }
                ascending = crDes.getSortObj().length == 0 || crDes.getSortObj()[0].getOrder() == 1;
            }
            sql.append('"').append(mapping.uid).append(ascending ? "\" ASC" : "\" DESC").append(" LIMIT ? OFFSET ?");
            params.add(page.getRowCountPerPage());
            params.add(page.getCurrentPage() * page.getRowCountPerPage());
            statement = prepare(conn, sql.toString(), params);
            res = statement.executeQuery();
            List<Object> rows = new ArrayList<Object>();
            while (res.next()) {
                Object record = cls.newInstance();
                for (int i = 0; i < mapping.classMembers.size(); i++) {
                    setValue(record, mapping.classMembers.get(i), res.getObject(i + 1));
                }
                rows.add(record);
            }
            return response(cls, rows, page);
        } catch (SQLException | ReflectiveOperationException e) {
            throw new ConsoleDbException("Failed to read " + mapping.tName + ": " + e.getMessage(), e, -1);
        } finally {
            ConnectionProvider.close(conn, statement, res);
        }
    }

    /**
     * Deletes the records of the table of mapping that pass the filters of crDes; with no filter,
     * every record.
     */
    public static JobBaseResponse removeFilteredEvents(Class<?> cls, CriteriaDescriptor crDes, ClassTableMapping mapping)
            throws ConsoleDbException {
        List<Object> params = new ArrayList<Object>();
        String sql = "DELETE FROM \"" + mapping.tName + "\"" + where(cls, crDes, mapping, params);
        Connection conn = ConnectionProvider.getConnection();
        PreparedStatement statement = null;
        try {
            statement = prepare(conn, sql, params);
            statement.executeUpdate();
            return new JobResponse();
        } catch (SQLException e) {
            throw new ConsoleDbException("Failed to delete from " + mapping.tName + ": " + e.getMessage(), e, -1);
        } finally {
            ConnectionProvider.close(conn, statement, null);
        }
    }

    static Object getValue(Method accessor, Object record) {
        try {
            return accessor.invoke(record);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean matches(Class<?> cls, Object record, FilterDescriptor[] filters) {
        if (filters == null) {
            return true;
        }
        for (FilterDescriptor fd : filters) {
            Method accessor = getFieldAccessor(cls, fd.getField());
            if (accessor == null) {
                continue;
            }
            Object value = getValue(accessor, record);
            boolean any = false;
            for (int i = 0; fd.getOpTarget() != null && i < fd.getOpTarget().length && !any; i++) {
                Object target = toValue(accessor.getReturnType(), fd.getOpTarget()[i]);
                any = value != null && target != null && holds(fd.getOp(), RecordComparator.compareValues(value, target));
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private static boolean holds(String op, int comparison) {
        switch (op == null ? "" : op) {
            case "=": return comparison == 0;
            case ">": return comparison > 0;
            case ">=": return comparison >= 0;
            case "<": return comparison < 0;
            case "<=": return comparison <= 0;
            default: return false;
        }
    }

    /**
     * The WHERE clause of the filters, their targets added to params; a filter none of whose
     * targets is a value of the field passes no row.
     */
    private static String where(Class<?> cls, CriteriaDescriptor crDes, ClassTableMapping mapping, List<Object> params) {
        StringBuilder where = new StringBuilder();
        if (crDes.getFilterObj() == null) {
            return "";
        }
        for (FilterDescriptor fd : crDes.getFilterObj()) {
            String column = mapping.getColumn(fd.getField());
            Method accessor = getFieldAccessor(cls, fd.getField());
            if (column == null || accessor == null) {
                continue;
            }
            where.append(where.length() == 0 ? " WHERE (" : " AND (");
            String or = "";
            for (int i = 0; fd.getOpTarget() != null && i < fd.getOpTarget().length; i++) {
                Object target = toValue(accessor.getReturnType(), fd.getOpTarget()[i]);
                if (target != null && OPS.contains(fd.getOp())) {
                    where.append(or).append('"').append(column).append("\" ").append(fd.getOp()).append(" ?");
                    params.add(target instanceof Date ? new Timestamp(((Date) target).getTime())
                            : target instanceof Enum ? ((Enum<?>) target).name() : target);
                    or = " OR ";
                }
            }
            where.append(or.isEmpty() ? "FALSE)" : ")");
        }
        return where.toString();
    }

    private static PreparedStatement prepare(Connection conn, String sql, List<Object> params) throws SQLException {
        PreparedStatement statement = conn.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }

    /**
     * The page to return of count records: without paging (or with a page size below one) all of
     * them; a negative page gives the first, a page past the end the last.
     */
    private static PaginationDescriptor page(PaginationDescriptor requested, int count) {
        PaginationDescriptor page = new PaginationDescriptor();
        page.setTotalItemsCount(count);
        if (requested == null || requested.getRowCountPerPage() <= 0) {
            page.setRowCountPerPage(Math.max(count, 1));
            return page;
        }
        int size = requested.getRowCountPerPage();
        int lastPage = Math.max((count + size - 1) / size - 1, 0);
        page.setRowCountPerPage(size);
        page.setCurrentPage(Math.min(Math.max(requested.getCurrentPage(), 0), lastPage));
        return page;
    }

    private static JobResponse response(Class<?> cls, List<Object> rows, PaginationDescriptor page) {
        Object[] array = (Object[]) Array.newInstance(cls, rows.size());
        JobResponse response = new JobResponse();
        response.setResponseObj(rows.toArray(array));
        CriteriaDescriptor criteria = new CriteriaDescriptor();
        criteria.setPaginationObj(page);
        response.setCriteriaObj(criteria);
        return response;
    }

    /**
     * text as a value of type, or null if it is none.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object toValue(Class<?> type, String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        try {
            if (type == String.class) {
                return text;
            } else if (type == int.class || type == Integer.class || type == short.class || type == Short.class) {
                return Integer.valueOf(trimmed);
            } else if (type == long.class || type == Long.class) {
                return Long.valueOf(trimmed);
            } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
                return Double.valueOf(trimmed);
            } else if (type == boolean.class || type == Boolean.class) {
                return "true".equalsIgnoreCase(trimmed) || "false".equalsIgnoreCase(trimmed) ? Boolean.valueOf(trimmed) : null;
            } else if (type.isEnum()) {
                for (Object constant : type.getEnumConstants()) {
                    if (((Enum) constant).name().equalsIgnoreCase(trimmed)) {
                        return constant;
                    }
                }
                return null;
            } else if (Date.class.isAssignableFrom(type)) {
                return toDate(trimmed);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return text;
    }

    @SuppressWarnings("deprecation")
    private static Date toDate(String text) {
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            if (pattern.endsWith("'Z'")) {
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
            format.setLenient(false);
            try {
                return format.parse(text);
            } catch (ParseException e) {
                // try the next format
            }
        }
        try {
            return new Date(Long.parseLong(text));
        } catch (NumberFormatException e) {
            // not milliseconds either
        }
        try {
            // the form Date(String) reads, which the login time of the session takes
            return new Date(Date.parse(text));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Sets member of record to value read from the table, a timestamp as a plain Date; a null
     * value leaves the member as it is.
     */
    private static void setValue(Object record, String member, Object value) throws ReflectiveOperationException {
        if (value == null) {
            return;
        }
        String name = "set" + Character.toUpperCase(member.charAt(0)) + member.substring(1);
        for (Method method : record.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterTypes().length != 1) {
                continue;
            }
            method.invoke(record, value instanceof Date ? new Date(((Date) value).getTime()) : value);
            return;
        }
    }
}
