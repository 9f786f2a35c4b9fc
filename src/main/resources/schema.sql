-- Schema of the inventory service: applied at every start (spring.sql.init), so each statement is
-- idempotent. Hibernate validates the entities against it.

CREATE TABLE IF NOT EXISTS article_auto_minimums (
    active boolean not null,
    applied_max numeric(14,3),
    applied_min numeric(14,3),
    applied_on date,
    computed_on date,
    eligible boolean not null,
    shadow_max numeric(14,3),
    shadow_min numeric(14,3),
    weeks_of_data integer not null,
    switched_at timestamptz,
    article_id uuid not null unique,
    id uuid not null PRIMARY KEY,
    model varchar(100),
    reason text
);

CREATE TABLE IF NOT EXISTS article_stock_settings (
    max_quantity numeric(14,3),
    min_quantity numeric(14,3),
    manual_over_auto_at timestamptz,
    min_changed_at timestamptz,
    article_id uuid not null PRIMARY KEY,
    min_changed_by varchar(255)
);

CREATE TABLE IF NOT EXISTS batch_markdowns (
    expiry_date date,
    new_price numeric(12,2) not null,
    percent numeric(5,2),
    previous_price numeric(12,2),
    regular_price numeric(12,2),
    valid_from date,
    valid_until date,
    created_at timestamptz not null,
    ended_at timestamptz,
    article_id uuid not null,
    batch_id uuid not null,
    first_markdown_id uuid,
    id uuid not null PRIMARY KEY,
    location_id uuid not null,
    expiry_date_type varchar(20),
    status varchar(20) not null,
    sticker_code varchar(50),
    previous_price_rule varchar(300),
    created_by varchar(255),
    ended_by varchar(255)
);

CREATE TABLE IF NOT EXISTS batches (
    expiry_date date,
    purchase_price numeric(12,4) not null,
    received_quantity numeric(12,3) not null,
    remaining_quantity numeric(12,3) not null,
    created_at timestamptz not null,
    delivery_date timestamptz,
    article_id uuid not null,
    id uuid not null PRIMARY KEY,
    location_id uuid not null,
    origin_batch_id uuid,
    source_document_id uuid,
    source_line_id uuid,
    supplier_id uuid,
    source_type varchar(20),
    status varchar(20) not null,
    source_document_number varchar(100),
    batch_number varchar(255) not null,
    country_of_origin varchar(255),
    producer_location varchar(255),
    producer_name varchar(255),
    supplier_batch_reference varchar(255)
);

CREATE TABLE IF NOT EXISTS internal_orders (
    closed_at timestamptz,
    created_at timestamptz not null,
    created_by_id uuid,
    from_location_id uuid not null,
    id uuid not null PRIMARY KEY,
    to_location_id uuid not null,
    transfer_id uuid,
    status varchar(20) not null,
    number varchar(30),
    note varchar(500),
    created_by varchar(255)
);

CREATE TABLE IF NOT EXISTS internal_order_lines (
    requested_quantity numeric(12,3) not null,
    supplied_quantity numeric(12,3),
    article_id uuid not null,
    id uuid not null PRIMARY KEY,
    order_id uuid not null REFERENCES internal_orders (id),
    unit_label varchar(20),
    article_name varchar(255) not null
);

CREATE TABLE IF NOT EXISTS locations (
    active boolean not null,
    created_at timestamptz not null,
    id uuid not null PRIMARY KEY,
    code varchar(20) not null,
    kind varchar(20) not null,
    name varchar(120) not null,
    address varchar(255)
);

CREATE TABLE IF NOT EXISTS markdown_settings (
    updated_at timestamptz,
    id uuid not null PRIMARY KEY,
    rules_json text,
    updated_by varchar(255)
);

CREATE TABLE IF NOT EXISTS sale_stock_settlements (
    revision bigint not null,
    settled_at timestamptz not null,
    sale_id uuid not null PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS stock_min_changes (
    new_max numeric(14,3),
    new_min numeric(14,3),
    old_max numeric(14,3),
    old_min numeric(14,3),
    changed_at timestamptz not null,
    article_id uuid not null,
    id uuid not null PRIMARY KEY,
    kind varchar(20) not null,
    note varchar(500),
    changed_by varchar(255)
);

CREATE TABLE IF NOT EXISTS stock_movements (
    quantity numeric(12,3) not null,
    occurred_at timestamptz not null,
    article_id uuid not null,
    batch_id uuid,
    id uuid not null PRIMARY KEY,
    location_id uuid not null,
    movement_type varchar(30) not null,
    note varchar(255),
    performed_by varchar(255),
    reference varchar(255)
);

CREATE TABLE IF NOT EXISTS stock_takes (
    review_threshold_percent numeric(5,2),
    review_threshold_value numeric(12,2),
    completed_at timestamptz,
    returned_at timestamptz,
    started_at timestamptz not null,
    submitted_at timestamptz,
    group_id uuid,
    id uuid not null PRIMARY KEY,
    location_id uuid not null,
    status varchar(20) not null,
    code varchar(30),
    node_id varchar(100),
    order_number varchar(100),
    returned_by varchar(100),
    commission_members varchar(500),
    return_reason varchar(500),
    commission_chairman varchar(255),
    completed_by varchar(255),
    notes varchar(255),
    started_by varchar(255),
    submitted_by varchar(255)
);

CREATE TABLE IF NOT EXISTS stock_take_lines (
    adjusted_quantity numeric(12,3) not null,
    counted_quantity numeric(12,3),
    first_counted_quantity numeric(12,3),
    plu_code integer,
    recount_required boolean not null,
    system_quantity numeric(12,3) not null,
    unit_price numeric(12,2),
    weighted boolean not null,
    counted_at timestamptz,
    recounted_at timestamptz,
    article_id uuid not null,
    id uuid not null PRIMARY KEY,
    stock_take_id uuid not null REFERENCES stock_takes (id),
    reason_code varchar(20),
    barcode varchar(100),
    note varchar(500),
    article_name varchar(255),
    counted_by varchar(255),
    first_counted_by varchar(255),
    group_name varchar(255),
    recounted_by varchar(255)
);

CREATE TABLE IF NOT EXISTS stock_take_counts (
    quantity numeric(12,3) not null,
    resulting_quantity numeric(12,3) not null,
    counted_at timestamptz not null,
    batch_id uuid,
    client_request_id uuid,
    id uuid not null PRIMARY KEY,
    stock_take_line_id uuid not null REFERENCES stock_take_lines (id),
    mode varchar(20) not null,
    zone varchar(100),
    counted_by varchar(255)
);

CREATE TABLE IF NOT EXISTS stock_transfers (
    created_at timestamptz not null,
    received_at timestamptz,
    sent_at timestamptz,
    from_location_id uuid not null,
    id uuid not null PRIMARY KEY,
    internal_order_id uuid,
    to_location_id uuid not null,
    status varchar(20) not null,
    number varchar(30),
    note varchar(500),
    created_by varchar(255),
    received_by varchar(255),
    sent_by varchar(255)
);

CREATE TABLE IF NOT EXISTS stock_transfer_lines (
    quantity numeric(12,3) not null,
    received_quantity numeric(12,3),
    unit_cost numeric(12,4),
    article_id uuid not null,
    id uuid not null PRIMARY KEY,
    transfer_id uuid not null REFERENCES stock_transfers (id),
    unit_label varchar(20),
    article_name varchar(255) not null,
    drawn_json text
);

CREATE TABLE IF NOT EXISTS wms_article_settings (
    order_multiple numeric(14,3) not null,
    article_id uuid not null unique,
    id uuid not null PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS wms_crate_movements (
    quantity integer not null,
    occurred_at timestamptz not null,
    id uuid not null PRIMARY KEY,
    stop_id uuid,
    store_id uuid not null,
    kind varchar(20) not null,
    crate_type varchar(40) not null,
    created_by varchar(255)
);

CREATE TABLE IF NOT EXISTS wms_delivery_discrepancy (
    quantity numeric(12,3) not null,
    created_at timestamptz not null,
    article_id uuid not null,
    id uuid not null PRIMARY KEY,
    pallet_id uuid not null,
    stop_id uuid not null,
    outcome varchar(20),
    reason varchar(20) not null,
    note varchar(200),
    created_by varchar(255)
);

CREATE TABLE IF NOT EXISTS wms_lane (
    active boolean not null,
    id uuid not null PRIMARY KEY,
    code varchar(20) not null,
    name varchar(80)
);

CREATE TABLE IF NOT EXISTS wms_lane_day (
    delivery_date date not null,
    released_at timestamptz,
    id uuid not null PRIMARY KEY,
    lane_id uuid not null,
    store_id uuid not null
);

CREATE TABLE IF NOT EXISTS wms_order_template (
    created_at timestamptz not null,
    updated_at timestamptz,
    id uuid not null PRIMARY KEY,
    store_id uuid not null,
    name varchar(80) not null
);

CREATE TABLE IF NOT EXISTS wms_order_template_line (
    quantity numeric(12,3) not null,
    article_id uuid not null,
    id uuid not null PRIMARY KEY,
    template_id uuid not null REFERENCES wms_order_template (id)
);

CREATE TABLE IF NOT EXISTS wms_pallet (
    delivery_date date not null,
    number integer not null,
    approved_at timestamptz,
    created_at timestamptz not null,
    id uuid not null PRIMARY KEY,
    lane_id uuid,
    store_id uuid not null,
    status varchar(20) not null,
    approved_by varchar(255),
    created_by varchar(255)
);

CREATE TABLE IF NOT EXISTS wms_pallet_line (
    quantity numeric(12,3) not null,
    created_at timestamptz not null,
    article_id uuid not null,
    id uuid not null PRIMARY KEY,
    pallet_id uuid not null,
    sscc varchar(20),
    created_by varchar(255)
);

CREATE TABLE IF NOT EXISTS wms_run (
    delivery_date date not null,
    international boolean not null,
    completed_at timestamptz,
    created_at timestamptz not null,
    driver_user_id uuid,
    id uuid not null PRIMARY KEY,
    truck_id uuid,
    status varchar(20) not null,
    node_id varchar(100)
);

CREATE TABLE IF NOT EXISTS wms_run_stop (
    sequence integer not null,
    temperature_at_load numeric(4,1),
    temperature_at_unload numeric(4,1),
    loaded_at timestamptz,
    store_confirmed_at timestamptz,
    unloaded_at timestamptz,
    id uuid not null PRIMARY KEY,
    run_id uuid not null,
    store_id uuid not null,
    store_confirmed_by varchar(255)
);

CREATE TABLE IF NOT EXISTS wms_run_stop_pallet (
    loaded_at timestamptz not null,
    id uuid not null PRIMARY KEY,
    pallet_id uuid not null,
    stop_id uuid not null,
    loaded_by varchar(255)
);

CREATE TABLE IF NOT EXISTS wms_store (
    active boolean not null,
    confirm_by_store boolean not null,
    cutoff_days_before smallint not null,
    cutoff_time time(6) not null,
    delivery_days smallint not null,
    minimum_amount numeric(12,2),
    priority integer not null,
    created_at timestamptz not null,
    updated_at timestamptz,
    id uuid not null PRIMARY KEY,
    partner_id uuid not null,
    code varchar(20),
    name varchar(120)
);

CREATE TABLE IF NOT EXISTS wms_store_order (
    delivery_date date not null,
    created_at timestamptz not null,
    submitted_at timestamptz,
    updated_at timestamptz,
    id uuid not null PRIMARY KEY,
    store_id uuid not null,
    status varchar(20) not null,
    note varchar(500),
    created_by varchar(255)
);

CREATE TABLE IF NOT EXISTS wms_store_order_line (
    allocated_quantity numeric(14,3),
    multiple_of numeric(14,3),
    requested_quantity numeric(14,3) not null,
    article_id uuid not null,
    id uuid not null PRIMARY KEY,
    order_id uuid not null,
    note varchar(255)
);

CREATE TABLE IF NOT EXISTS wms_store_user (
    created_at timestamp not null,
    store_id uuid not null,
    user_id uuid not null PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS wms_truck (
    active boolean not null,
    id uuid not null PRIMARY KEY,
    plate varchar(20) not null,
    name varchar(80)
);

CREATE TABLE IF NOT EXISTS write_offs (
    protocol_date date,
    quantity numeric(12,3) not null,
    unit_cost numeric(12,4),
    vat_percent numeric(5,2),
    written_off_at timestamptz not null,
    article_id uuid not null,
    batch_id uuid not null,
    id uuid not null PRIMARY KEY,
    location_id uuid not null,
    protocol_number varchar(20),
    reason varchar(20) not null,
    category varchar(30),
    disposal_method varchar(30),
    reference varchar(100),
    notes varchar(255),
    performed_by varchar(255)
);

-- One intake per delivery line (InventoryService.DELIVERY_LINE_ONCE); a transfer writes several
-- batches with one source_line_id, so the index covers deliveries only.
CREATE UNIQUE INDEX IF NOT EXISTS uq_batches_delivery_line
    ON batches (source_line_id) WHERE source_type = 'DELIVERY';

CREATE UNIQUE INDEX IF NOT EXISTS uq_stock_take_counts_client_request
    ON stock_take_counts (client_request_id);

-- Every missing locationId resolves to the default location.
INSERT INTO locations (id, code, name, kind, address, active, created_at)
VALUES ('10000000-0000-4000-8000-000000000001', 'MAIN', 'Основен обект', 'WAREHOUSE', NULL, true, now())
ON CONFLICT DO NOTHING;
